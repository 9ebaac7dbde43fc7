/*
 * Captures the FINE log records of the "com.inet.odt" logger while parsing a body that holds a
 * footnote, hidden text and an element the parser does not know. It then checks the feature levels
 * of the capability report, its list of unknown elements and the debug message for the unknown
 * element. The logger's handler and level are restored afterwards so other tests see the usual
 * logging.
 */
package com.inet.odt.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.odt.OdtFile;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class CapabilityReportTest {

    @Test
    public void partlyHandledBandsAndUnknownElementsAreRecorded() throws Exception {
        List<String> debug = new ArrayList<>();
        Logger logger = Logger.getLogger( "com.inet.odt" );
        Handler handler = new Handler() {
            @Override
            public void publish( LogRecord record ) {
                // Only records at exactly FINE are kept; other levels are dropped.
                if( record.getLevel() == Level.FINE ) {
                    debug.add( record.getMessage() );
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Loggers inherit INFO by default, which would discard FINE records before they reach the
        // handler.
        logger.setLevel( Level.FINE );
        logger.addHandler( handler );
        try {
            OdtDocumentAnalyzer analyzer = new OdtDocumentAnalyzer( new ByteArrayInputStream( new OdtFile().body(
                "<text:p>a<text:note text:note-class=\"footnote\"><text:note-body><text:p>n</text:p></text:note-body></text:note>"
                + "<text:hidden-text>h</text:hidden-text></text:p><text:unknown-block/>" ).toBytes() ) );
            // The pages are requested before the report is read; their value is not used.
            analyzer.getPages();
            ParseCapabilityReport report = analyzer.getDocumentProperties().getCapabilityReport();
            assertEquals( ParseCapabilityReport.Level.PARTIAL, report.getLevels().get( ParseCapabilityReport.FeatureBand.NOTES ) );
            assertEquals( ParseCapabilityReport.Level.NONE, report.getLevels().get( ParseCapabilityReport.FeatureBand.CHARTS ) );
            // Unknown elements are identified as the namespace URI, a '|' and the local name.
            String text = "urn:oasis:names:tc:opendocument:xmlns:text:1.0|";
            // The actual list is passed as the failure message so a mismatch shows what was found.
            assertTrue( report.getUnknownElements().containsAll( List.of( text + "hidden-text", text + "unknown-block" ) ), report.getUnknownElements().toString() );
            assertTrue( debug.contains( "Unknown ODT element found while parsing: " + text + "unknown-block" ), debug.toString() );
        } finally {
            logger.removeHandler( handler );
            // A null level makes the logger inherit its level from its parent again.
            logger.setLevel( null );
        }
    }
}
