/*
 * Checks how list labels are laid out. Each test builds a list style and a nested list body as XML
 * strings through the OdtFile builder, parses the result, and compares the texts or images placed
 * on the first page. The expected labels follow directly from the attributes passed to level().
 */
package com.inet.odt.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderImage;
import com.inet.odt.api.RenderText;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ListNumberingTest {

    /**
     * Builds one numbered level. A null start leaves out text:start-value, so the level uses the
     * parser's default start; the restart test expects that default to give 1 and a.
     */
    private static String level( int level, String format, String prefix, String suffix, String start ) {
        return "<text:list-level-style-number text:level=\"" + level + "\" style:num-format=\"" + format + "\" style:num-prefix=\"" + prefix
            + "\" style:num-suffix=\"" + suffix + "\"" + ( start == null ? "" : " text:start-value=\"" + start + "\"" ) + "/>";
    }

    /**
     * The sub-list argument must be either a complete <text:list> string or empty, because it is
     * pasted in after the item's paragraph.
     */
    private static String item( String text, String subList ) {
        return "<text:list-item><text:p>" + text + "</text:p>" + subList + "</text:list-item>";
    }

    /**
     * Collects first-page texts in the order OdtFile.objects returns them. Blank pieces are
     * dropped and the rest are trimmed, so each label and each item text is a separate entry.
     */
    private static List<String> texts( OdtParseResult result ) {
        List<String> texts = new ArrayList<>();
        for( RenderText text : OdtFile.objects( result.getPages().get( 0 ), RenderText.class ) ) {
            if( !text.getText().isBlank() ) {
                texts.add( text.getText().trim() );
            }
        }
        return texts;
    }

    @Test
    public void nestedListsGetNumbersAndBullets() throws Exception {
        OdtParseResult result = new OdtFile().automaticStyles( "<text:list-style style:name=\"L1\">" + level( 1, "1", "(", ")", "3" )
            + "<text:list-level-style-bullet text:level=\"2\" text:bullet-char=\"-\"/></text:list-style>" )
            .body( "<text:list text:style-name=\"L1\">" + item( "one", "<text:list>" + item( "sub", "" ) + "</text:list>" ) + item( "two", "" )
                + "</text:list>" ).parse();
        // Level 1 starts at 3 with prefix ( and suffix ), giving (3) and then (4). The nested item
        // takes the level 2 bullet, and it does not advance the outer count.
        assertEquals( List.of( "(3)", "one", "-", "sub", "(4)", "two" ), texts( result ) );
    }

    @Test
    public void numberFormats() throws Exception {
        OdtParseResult result = new OdtFile().automaticStyles( "<text:list-style style:name=\"L1\">" + level( 1, "a", "", ".", "27" )
            + level( 2, "A", "", ".", "2" ) + level( 3, "i", "", ".", "9" ) + level( 4, "I", "", ".", "14" ) + "</text:list-style>" )
            .body( "<text:list text:style-name=\"L1\">" + item( "p", "<text:list>" + item( "q", "<text:list>" + item( "r", "<text:list>"
                + item( "s", "" ) + "</text:list>" ) + "</text:list>" ) + "</text:list>" ) + "</text:list>" ).parse();
        // Each start value is written in its own level's format. 27 in lower letters runs past z
        // to aa, 2 in capitals is B, 9 in small roman is ix, and 14 in large roman is XIV.
        assertEquals( List.of( "aa.", "p", "B.", "q", "ix.", "r", "XIV.", "s" ), texts( result ) );
    }

    @Test
    public void deeperLevelRestartsAfterItsParentItem() throws Exception {
        OdtParseResult result = new OdtFile().automaticStyles( "<text:list-style style:name=\"L1\">" + level( 1, "1", "", ".", null )
            + level( 2, "a", "", ")", null ) + "</text:list-style>" )
            .body( "<text:list text:style-name=\"L1\">" + item( "one", "<text:list>" + item( "x", "" ) + item( "y", "" ) + "</text:list>" )
                + item( "two", "<text:list>" + item( "z", "" ) + item( "w", "" ) + "</text:list>" ) + "</text:list>" ).parse();
        // The second level counts a), b) under one, then begins again at a) under two, while the
        // first level goes on to 2.
        assertEquals( List.of( "1.", "one", "a)", "x", "b)", "y", "2.", "two", "a)", "z", "b)", "w" ), texts( result ) );
    }

    @Test
    public void tallLabelImagesKeepTheirItemsApart() throws Exception {
        OdtParseResult result = new OdtFile().file( "Pictures/dot.png", "image/png", OdtFile.png( Color.RED ) ).automaticStyles( "<text:list-style"
            + " style:name=\"L1\"><text:list-level-style-image text:level=\"1\" xlink:href=\"Pictures/dot.png\"><style:list-level-properties"
            + " fo:width=\"1cm\" fo:height=\"2cm\"/></text:list-level-style-image></text:list-style>" )
            .body( "<text:list text:style-name=\"L1\">" + item( "one", "" ) + item( "two", "" ) + "</text:list>" ).parse();
        List<RenderImage> images = OdtFile.objects( result.getPages().get( 0 ), RenderImage.class );
        assertEquals( 2, images.size() );
        // Each label image is 2 cm tall, which is 1134 twips, so the second item's image must sit
        // at least that far below the first.
        assertTrue( images.get( 1 ).getyTwips() >= images.get( 0 ).getyTwips() + 1134 );
    }
}
