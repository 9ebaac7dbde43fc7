/*
 * Checks that paragraph style values are converted to twips and colours, and that a child style
 * merges with its parent. resolve() wraps the given styles in a one-paragraph document and runs
 * the analyzer's page pass. It then asks the document's style table for the fully resolved style
 * by name.
 */
package com.inet.odt.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;

import java.awt.Color;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

public class StyleRulesTest {

    private static ParagraphAndRunStyle resolve( OdtFile file, String styleName ) throws Exception {
        OdtDocumentAnalyzer analyzer = new OdtDocumentAnalyzer( new ByteArrayInputStream( file.body( "<text:p>x</text:p>" ).toBytes() ) );
        // getPages() runs before the style table is queried, so resolution sees the document after
        // the analyzer has processed it.
        analyzer.getPages();
        return analyzer.getDocumentProperties().getStyleTable().resolveParagraphStyle( styleName );
    }

    @Test
    public void lengthsFontSizesLineHeightsAndColours() throws Exception {
        ParagraphAndRunStyle style = resolve( new OdtFile().automaticStyles( "<style:style style:name=\"P1\" style:family=\"paragraph\">"
            + "<style:paragraph-properties fo:margin-left=\"0.5in\" fo:margin-right=\"10mm\" fo:margin-top=\"6pt\" fo:margin-bottom=\"1pc\""
            + " fo:text-indent=\"-0.25cm\" fo:padding=\"4px\" fo:border=\"1pt solid #000000\" fo:line-height=\"120%\"/>"
            + "<style:text-properties fo:font-size=\"150%\" fo:color=\"#3366ff\"/></style:style>" ), "P1" );
        // Conversions at 1440 twips per inch: 0.5in is 720, 10mm is 567, 6pt is 120, one pica
        // (12pt) is 240, and -0.25cm rounds to -142. In addition, 4px at 96 px per inch is 60, and
        // the 1pt border is 20.
        assertEquals( 720, style.getIndent().getLeft() );
        assertEquals( 567, style.getIndent().getRight() );
        assertEquals( 120, style.getSpacing().getBefore() );
        assertEquals( 240, style.getSpacing().getAfter() );
        assertEquals( -142, style.getIndent().getFirstLine() );
        assertEquals( 60, style.getPaddingLeft() );
        assertEquals( 20, style.getBorder().getTop().getWidth() );
        // A 150% font size giving 360 twips (18pt) implies a 12pt base. The 120% line height is
        // then taken from the enlarged size: 1.2 × 360 = 432.
        assertEquals( 360, style.getFont().getSizeTwips() );
        assertEquals( 432, style.getSpacing().getLine() );
        assertEquals( new Color( 0x3366ff ), style.getColor() );
    }

    @Test
    public void childStylesInheritWhatTheyDoNotSet() throws Exception {
        OdtFile file = new OdtFile().styles( "<style:style style:name=\"Base\" style:family=\"paragraph\"><style:paragraph-properties"
            + " fo:margin-left=\"1in\" fo:background-color=\"#00ff00\" fo:keep-with-next=\"always\" fo:line-height=\"0.5in\"/><style:text-properties"
            + " fo:font-size=\"20pt\" fo:font-weight=\"bold\" fo:color=\"#0000ff\"/></style:style>" )
            .automaticStyles( "<style:style style:name=\"P1\" style:family=\"paragraph\" style:parent-style-name=\"Base\"><style:paragraph-properties"
                + " fo:background-color=\"transparent\" fo:line-height=\"normal\"/><style:text-properties fo:font-size=\"50%\" fo:font-style=\"italic\"/>"
                + "</style:style>" );
        ParagraphAndRunStyle child = resolve( file, "P1" );
        // P1 sets no margin, keep-with-next, weight or colour, so these come from Base. Italic is
        // added on top of Base's bold.
        assertEquals( 1440, child.getIndent().getLeft() );
        assertTrue( child.isKeepWithNext() );
        assertTrue( child.getFont().isBold() && child.getFont().isItalic() );
        assertEquals( Color.BLUE, child.getColor() );
        // The 50% is applied to the inherited 20pt, giving 10pt, or 200 twips. line-height normal
        // resolves to 0 and transparent to no background, and both override Base.
        assertEquals( 200, child.getFont().getSizeTwips() );
        assertEquals( 0, child.getSpacing().getLine() );
        assertNull( child.getBackground() );
        // Resolving Base afterwards shows that the child's overrides did not leak into the parent:
        // it keeps its green background, its 0.5in (720) line height and no italic.
        ParagraphAndRunStyle base = resolve( file, "Base" );
        assertEquals( Color.GREEN, base.getBackground() );
        assertEquals( 720, base.getSpacing().getLine() );
        assertFalse( base.getFont().isItalic() );
    }
}
