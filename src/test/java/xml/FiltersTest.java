package xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The chart filter program: tova:chart elements become SVG, the rest is copied.
 */
class FiltersTest {
    private static final String HEAD = "<?xml version=\"1.0\"?><doc xmlns:tova=\"http://charts.example/\"><title>Charts</title>";

    /**
     * Filters.main reads System.in and writes System.out, so both are swapped and then restored in
     * finally, even when main throws.
     */
    private static String filter(final String xml) throws Exception {
        final PrintStream out = System.out;
        final InputStream in = System.in;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setIn(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        try {
            Filters.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void chartsBecomeSvg() throws Exception {
        final String out = filter(HEAD
                + "<tova:chart tova:type=\"line\" tova:width=\"400\" tova:height=\"200\" tova:rangeLabel=\"Score\">"
                + "<tova:dataset tova:name=\"Standard score\"><tova:value tova:name=\"Q1\" tova:value=\"95\"/>"
                + "<tova:value tova:name=\"Q2\" tova:value=\"102\"/></tova:dataset>"
                + "<tova:marker tova:value=\"85\" tova:label=\"Borderline\" tova:color=\"#ff0000\"/></tova:chart>"
                + "<tova:chart tova:type=\"histogram\" tova:width=\"300\" tova:height=\"200\">"
                + "<tova:dataset tova:type=\"histogram\" tova:name=\"RT\" tova:color=\"#0000ff\">"
                + "<tova:value tova:value=\"350\"/><tova:value tova:value=\"420\"/></tova:dataset></tova:chart>"
                + "<tova:chart tova:type=\"extinction\" tova:width=\"300\" tova:height=\"200\">"
                + "<tova:dataset tova:type=\"extinction\" tova:name=\"RT\"><tova:value tova:value=\"350\"/></tova:dataset></tova:chart>"
                + "<para>kept</para></doc>");
        // With limit -1, split keeps a trailing empty piece, so the number of pieces minus one is
        // the number of "<svg " occurrences.
        assertEquals(3, out.split("<svg ", -1).length - 1);
        assertTrue(out.contains("Borderline"));
        assertTrue(!out.contains(">RT<"), "a legend on a chart of one dataset"); // the datasets of earlier charts don't count
        // Elements outside tova:chart pass through unchanged.
        assertTrue(out.contains("<title>Charts</title>") && out.contains("<para>kept</para>"));
        // No element or attribute in the tova namespace may be left in the output.
        assertTrue(!out.contains("tova:"));
    }

    @Test
    void badChartsAreRefused() {
        // Each malformed chart must make the filter throw rather than copy it: an unknown type, a
        // non-tova child, or a chart and value missing their attributes.
        assertThrows(Exception.class, () -> filter(HEAD + "<tova:chart tova:type=\"pie\"/></doc>"));
        assertThrows(Exception.class, () -> filter(HEAD + "<tova:chart tova:type=\"line\"><para/></tova:chart></doc>"));
        assertThrows(Exception.class, () -> filter(HEAD
                + "<tova:chart><tova:dataset tova:type=\"histogram\"><tova:value/></tova:dataset></tova:chart></doc>"));
    }
}
