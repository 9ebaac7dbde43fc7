/*
 * Checks how paragraph-anchored drawings become RenderShape and RenderText objects. The tests
 * cover kind mapping, sizes in twips, signed line extents, frame sizing and per-edge borders,
 * rotation read from draw:transform, and text inside and beside a text box. Most tests go through
 * shapes(). It prepends the shared gr1 style to any extra automatic styles, parses the body and
 * returns the first page's shapes in the order OdtFile.objects yields them.
 */
package com.inet.odt.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;
import com.inet.odt.api.OdtParseResult;
import com.inet.odt.api.RenderShape;
import com.inet.odt.api.RenderText;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DrawingLayoutTest {

    /**
     * Solid green fill with a black stroke; most drawings below reference it as gr1.
     */
    private static final String GRAPHIC = "<style:style style:name=\"gr1\" style:family=\"graphic\"><style:graphic-properties draw:fill=\"solid\""
        + " draw:fill-color=\"#00ff00\" svg:stroke-color=\"#000000\"/></style:style>";

    private static List<RenderShape> shapes( String auto, String body ) throws Exception {
        OdtParseResult result = new OdtFile().automaticStyles( GRAPHIC + auto ).body( body ).parse();
        return OdtFile.objects( result.getPages().get( 0 ), RenderShape.class );
    }

    @Test
    public void shapesCustomShapesAndGroups() throws Exception {
        List<RenderShape> shapes = shapes( "", "<text:p>Shapes"
            + "<draw:rect text:anchor-type=\"paragraph\" draw:style-name=\"gr1\" svg:x=\"0cm\" svg:y=\"1cm\" svg:width=\"2cm\" svg:height=\"1cm\"/>"
            + "<draw:ellipse text:anchor-type=\"paragraph\" draw:style-name=\"gr1\" svg:x=\"3cm\" svg:y=\"1cm\" svg:width=\"2cm\" svg:height=\"1cm\"/>"
            + "<draw:custom-shape text:anchor-type=\"paragraph\" draw:style-name=\"gr1\" svg:x=\"6cm\" svg:y=\"1cm\" svg:width=\"2cm\" svg:height=\"1cm\">"
            + "<draw:enhanced-geometry draw:type=\"ellipse\"/></draw:custom-shape>"
            + "<draw:g text:anchor-type=\"paragraph\"><draw:rect draw:style-name=\"gr1\" svg:x=\"9cm\" svg:y=\"1cm\" svg:width=\"1cm\" svg:height=\"1cm\"/></draw:g>"
            + "</text:p>" );
        // The group yields only its inner rect, so four drawings give four shapes. The custom
        // shape whose geometry type is ellipse is reported as ELLIPSE.
        assertEquals( 4, shapes.size() );
        assertEquals( List.of( RenderShape.Kind.RECTANGLE, RenderShape.Kind.ELLIPSE, RenderShape.Kind.ELLIPSE, RenderShape.Kind.RECTANGLE ),
                      shapes.stream().map( RenderShape::getKind ).toList() );
        // At about 567 twips per centimetre, the first rect's 2cm width is 1134 and the grouped
        // rect's 1cm height is 567.
        assertEquals( 1134, shapes.get( 0 ).getWidthTwips() );
        assertEquals( 567, shapes.get( 3 ).getHeightTwips() );
    }

    @Test
    public void textBoxAndTextWrappedBesideIt() throws Exception {
        OdtParseResult result = new OdtFile().automaticStyles( "<style:style style:name=\"fr1\" style:family=\"graphic\"><style:graphic-properties"
            + " style:wrap=\"parallel\" draw:fill=\"solid\" draw:fill-color=\"#ffff00\"/></style:style>"
            + "<style:style style:name=\"T1\" style:family=\"text\"><style:text-properties fo:font-style=\"italic\" fo:font-size=\"20pt\"/></style:style>"
            + "<style:style style:name=\"P1\" style:family=\"paragraph\"><style:text-properties fo:font-size=\"10pt\"/></style:style>" )
            .body( "<text:p><draw:frame text:anchor-type=\"paragraph\" draw:style-name=\"fr1\" svg:x=\"0cm\" svg:y=\"0cm\" svg:width=\"5cm\""
                + " svg:height=\"3cm\"><draw:text-box><text:p text:style-name=\"P1\">Inside <text:span text:style-name=\"T1\">the</text:span> box."
                + "<text:line-break/>Next</text:p></draw:text-box></draw:frame>Wrapped beside the frame</text:p>" ).parse();
        RenderShape frame = OdtFile.objects( result.getPages().get( 0 ), RenderShape.class ).get( 0 );
        RenderText inside = OdtFile.texts( result, "Inside" ).get( 0 );
        // The first box text lies at or right of the frame's left edge and above its bottom edge,
        // so it is placed inside the frame.
        assertTrue( inside.getxTwips() >= frame.getxTwips() && inside.getyTwips() < frame.getyTwips() + frame.getHeightTwips() );
        RenderText the = OdtFile.texts( result, "the" ).get( 0 );
        // The italic 20pt span sits between its neighbours on one line and keeps a larger font
        // than the 10pt paragraph around it.
        assertTrue( the.getFont().isItalic() && inside.getxTwips() < the.getxTwips() && the.getxTwips() < OdtFile.texts( result, "box." ).get( 0 ).getxTwips() );
        assertTrue( the.getFont().getSize() > inside.getFont().getSize() );
        // The line break moves Next onto a line below Inside.
        assertTrue( OdtFile.texts( result, "Next" ).get( 0 ).getyTwips() > inside.getyTwips() );
        RenderText wrapped = OdtFile.texts( result, "Wrapped" ).get( 0 );
        // Parallel wrap puts the outer paragraph's text right of the 5cm frame while still within
        // the frame's height, rather than below it.
        assertTrue( wrapped.getxTwips() >= frame.getxTwips() + frame.getWidthTwips() );
        assertTrue( wrapped.getyTwips() < frame.getyTwips() + frame.getHeightTwips() );
    }

    @Test
    public void linesKeepTheirDirection() throws Exception {
        List<RenderShape> lines = shapes( "", "<text:p>Anchor"
            + "<draw:line text:anchor-type=\"paragraph\" draw:style-name=\"gr1\" svg:x1=\"10cm\" svg:y1=\"6cm\" svg:x2=\"14cm\" svg:y2=\"4cm\"/>"
            + "<draw:line text:anchor-type=\"paragraph\" draw:style-name=\"gr1\" svg:x1=\"6cm\" svg:y1=\"3cm\" svg:x2=\"1cm\" svg:y2=\"5cm\"/>"
            + "<draw:line text:anchor-type=\"paragraph\" draw:style-name=\"gr1\" svg:x1=\"12cm\" svg:y1=\"6cm\" svg:x2=\"8cm\" svg:y2=\"2cm\"/></text:p>" );
        // Width is x2 - x1 and height is y2 - y1, with the sign kept. The widths 14 - 10cm, 1 -
        // 6cm and 8 - 12cm give 2268, -2835 and -2268. The heights 4 - 6cm, 5 - 3cm and 2 - 6cm
        // give -1134, 1134 and -2268.
        assertEquals( List.of( 2268, -2835, -2268 ), lines.stream().map( RenderShape::getWidthTwips ).toList() );
        assertEquals( List.of( -1134, 1134, -2268 ), lines.stream().map( RenderShape::getHeightTwips ).toList() );
    }

    @Test
    public void frameWithOnlyMinHeightTakesIt() throws Exception {
        List<RenderShape> frames = shapes( "<style:style style:name=\"fr1\" style:family=\"graphic\"><style:graphic-properties fo:min-height=\"3cm\""
            + " draw:fill=\"solid\" draw:fill-color=\"#ffff00\"/></style:style>",
            "<text:p>Frame<draw:frame text:anchor-type=\"paragraph\" draw:style-name=\"fr1\" svg:x=\"1cm\" svg:y=\"1cm\" svg:width=\"5cm\">"
            + "<draw:text-box><text:p>In box</text:p></draw:text-box></draw:frame></text:p>" );
        // With no svg:height, the frame takes fo:min-height from its style. Its 5cm width is 2835
        // twips and its 3cm height is 1701.
        assertEquals( 2835, frames.get( 0 ).getWidthTwips() );
        assertEquals( 1701, frames.get( 0 ).getHeightTwips() );
    }

    @Test
    public void frameEdgeSetAloneKeepsTheInheritedEdges() throws Exception {
        OdtParseResult result = new OdtFile().styles( "<style:style style:name=\"Frame\" style:family=\"graphic\"><style:graphic-properties"
            + " fo:border=\"0.05cm solid #0000ff\"/></style:style>" ).automaticStyles( "<style:style style:name=\"fr1\" style:family=\"graphic\""
            + " style:parent-style-name=\"Frame\"><style:graphic-properties fo:border-top=\"0.1cm solid #ff0000\"/></style:style>" )
            .body( "<text:p>Frame<draw:frame text:anchor-type=\"paragraph\" draw:style-name=\"fr1\" svg:width=\"5cm\" svg:height=\"2cm\">"
                + "<draw:text-box><text:p>In box</text:p></draw:text-box></draw:frame></text:p>" ).parse();
        // Frame borders come out as separate LINE shapes, one per edge; the filter keeps just
        // those.
        List<RenderShape> edges = OdtFile.objects( result.getPages().get( 0 ), RenderShape.class ).stream()
            .filter( shape -> shape.getKind() == RenderShape.Kind.LINE ).toList();
        // fo:border-top in fr1 replaces only the top edge, and the other three keep Frame's blue
        // border.
        assertEquals( 1, edges.stream().filter( edge -> Color.RED.equals( edge.getStrokeColor() ) ).count() );
        assertEquals( 3, edges.stream().filter( edge -> Color.BLUE.equals( edge.getStrokeColor() ) ).count() );
    }

    @Test
    public void libreOfficeRotateAndTranslateAreRead() throws Exception {
        OdtParseResult result = new OdtFile().automaticStyles( GRAPHIC ).body( "<text:p>Anchor<draw:rect text:anchor-type=\"paragraph\""
            + " draw:style-name=\"gr1\" svg:width=\"2in\" svg:height=\"1in\" draw:transform=\"rotate (1.5707963267949) translate (1in 3in)\"/></text:p>" )
            .parse();
        RenderShape rect = OdtFile.objects( result.getPages().get( 0 ), RenderShape.class ).get( 0 );
        RenderText anchor = OdtFile.texts( result, "Anchor" ).get( 0 );
        // a quarter turn swaps the box around its anchor point
        assertEquals( 1440, rect.getWidthTwips() );
        assertEquals( 2880, rect.getHeightTwips() );
        // The translate moves the box 1in (1440 twips) right of the anchor text's x, since the
        // rect has no svg:x of its own.
        assertEquals( anchor.getxTwips() + 1440, rect.getxTwips() );
        // Expected y is 1134 twips plus the 3in translate (4320) minus the turned height of 2880,
        // so the turned box's bottom lands on the translated point.
        assertEquals( 1134 + 4320 - 2880, rect.getyTwips() );
    }

    @Test
    public void quarterTurnedTextBoxCentresItsParagraphs() throws Exception {
        OdtParseResult result = new OdtFile().automaticStyles( GRAPHIC + "<style:style style:name=\"Big\" style:family=\"paragraph\">"
            + "<style:text-properties fo:font-size=\"24pt\"/></style:style><style:style style:name=\"Small\" style:family=\"paragraph\">"
            + "<style:text-properties fo:font-size=\"10pt\"/></style:style>" ).body( "<text:p>Anchor<draw:frame text:anchor-type=\"paragraph\""
            + " draw:style-name=\"gr1\" svg:width=\"8cm\" svg:height=\"4cm\" draw:transform=\"rotate (1.5707963267949) translate (1in 4in)\">"
            + "<draw:text-box><text:p text:style-name=\"Big\">Big</text:p><text:p text:style-name=\"Small\">Small</text:p></draw:text-box>"
            + "</draw:frame></text:p>" ).parse();
        RenderShape frame = OdtFile.objects( result.getPages().get( 0 ), RenderShape.class ).get( 0 );
        RenderText big = OdtFile.texts( result, "Big" ).get( 0 );
        RenderText small = OdtFile.texts( result, "Small" ).get( 0 );
        // lines stack along the turned frame's width: centred there, the second below the first's 24 pt line
        assertTrue( big.getxTwips() - frame.getxTwips() > frame.getWidthTwips() / 3 );
        assertTrue( small.getxTwips() - big.getxTwips() >= 200 );
    }
}
