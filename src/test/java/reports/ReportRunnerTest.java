package reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Response;
import data.TestData;
import data.TestInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The command-line report runner, as users run it, on data files made by
 * the program's own writer.
 */
class ReportRunnerTest {
    @TempDir
    Path dir;

    /** Runs ReportRunner.main and gives what it printed on standard output. */
    static String run(final InputStream stdin, final String... args) throws Exception {
        // The real streams are saved first and restored in finally even if main throws, so later
        // tests never print into this buffer or read this input.
        final PrintStream out = System.out;
        final InputStream in = System.in;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setIn(stdin);
        try {
            ReportRunner.main(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return bytes.toString();
    }

    /** A test with 3 commission errors and one target answered after 180 ms. */
    private Path file(final String name) throws Exception {
        final TestInfo test = TestData.test(1);
        final List<Response> responses = TestData.responses(test);
        int commissions = 0;
        // The loop ends on the commission count, not the index: the first three non-targets get a
        // 350 ms response, so the pattern must have at least three non-targets.
        for (int i = 0; commissions < 3; i++)
            if (!data.TestPattern.getForTest(test).isTarget(i)) {
                responses.set(i, new Response(false, false, new ArrayList<Integer>(Arrays.asList(350))));
                commissions++;
            }
        int target = 0;
        // This finds the first target at index 100 or later. Its 180 ms lies between the default
        // 150 ms and the 200 ms given below, so it counts as anticipatory only with -anticipatory
        // 200.
        while (!data.TestPattern.getForTest(test).isTarget(target) || target < 100)
            target++;
        responses.get(target).getTime().set(0, 180);
        test.setResponses(responses);
        final Path path = dir.resolve(name);
        Files.write(path, TestData.dump(test));
        return path;
    }

    /** Splits a comma separated row, keeping quoted fields whole. */
    private static List<String> fields(final String row) {
        final List<String> ret = new ArrayList<String>();
        // The split is on commas followed by an even number of quotes to the end, that is, commas
        // outside quotes. Quoted fields keep their quotes, and -1 keeps trailing empty fields so
        // row and legend sizes can be compared.
        for (String f : row.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1))
            ret.add(f);
        return ret;
    }

    @Test
    void spreadsheetRowsLegendAndFlags() throws Exception {
        final Path f1 = file("one.tova");
        final Path f2 = file("two.tova");
        final String[] lines = run(System.in, "reports.Spreadsheet", f1.toString(), f2.toString()).split("\\R");
        // One legend line, then one row per file, in argument order.
        assertEquals(3, lines.length);
        final List<String> legend = fields(lines[0]);
        assertEquals("FILNAME", legend.get(0));
        final List<String> row = fields(lines[1]);
        assertEquals(legend.size(), row.size());
        assertEquals("one.tova", row.get(0));
        assertEquals("\"Doe, John Q\"", row.get(legend.indexOf("NAME")));
        assertEquals("0", row.get(legend.indexOf("AGEMO")));
        assertEquals("16", row.get(legend.indexOf("AGEDAY"))); // 10.044 years of 365.2425 days: 16 days past 10 years
        assertEquals(3.0, Double.parseDouble(row.get(legend.indexOf("CO#T"))));
        assertEquals("150", row.get(legend.indexOf("ANTTIME")));
        assertEquals(0.0, Double.parseDouble(row.get(legend.indexOf("AT#T"))));
        assertEquals("two.tova", fields(lines[2]).get(0));

        // With -noheader there is only the row. The legend of the first run still gives the column
        // indices, so both runs must use the same column order.
        final String[] flagged = run(System.in, "reports.Spreadsheet", "-noheader", "-anticipatory", "200", f1.toString()).split("\\R");
        assertEquals(1, flagged.length);
        final List<String> row200 = fields(flagged[0]);
        assertEquals("200", row200.get(legend.indexOf("ANTTIME")));
        assertEquals(1.0, Double.parseDouble(row200.get(legend.indexOf("AT#T"))));
    }

    @Test
    void importCheckListsProblemsAndGoesOnAfterBadFiles() throws Exception {
        final Path good = file("good.tova");
        final Path damaged = dir.resolve("damaged.tova");
        final byte[] bytes = Files.readAllBytes(good);
        // This is half of a valid file, which the reader reports as a StreamCorruptedException.
        Files.write(damaged, Arrays.copyOf(bytes, bytes.length / 2));
        final Path other = dir.resolve("other.txt");
        Files.write(other, "not a data file\n".getBytes());
        // run redirects only standard output, so standard error is captured here.
        final PrintStream err = System.err;
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        final String out;
        try {
            // Both bad files come first, so the good file's line shows the run goes on after
            // failures. The file was written with 150 ms, so 200 is a mismatch.
            out = run(System.in, "reports.ImportCheck", "-anticipatory", "200", damaged.toString(), other.toString(), good.toString());
        } finally {
            System.setErr(err);
        }
        // the errors of files that cannot be read go to standard error, not into the report
        assertTrue(errors.toString().contains("StreamCorruptedException"), errors.toString());
        assertTrue(errors.toString().contains("Not a T.O.V.A. 7 file."), errors.toString());
        assertFalse(out.contains("Exception"), out);
        assertTrue(out.contains(good + "\n  Anticipatory time mismatch, file used 150 ms, using 200 ms"), out);
    }

    @Test
    void analysisXmlFromStandardInput() throws Exception {
        // With no file arguments, the data is read from standard input.
        final String xml = run(new ByteArrayInputStream(Files.readAllBytes(file("in.tova"))), "reports.AnalysisXMLReader");
        assertTrue(xml.contains("serial=\"SIM00001\""), xml);
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals("Doe, John Q", doc.getElementsByTagName("tova").item(0).getAttributes().getNamedItem("name").getNodeValue());
        assertTrue(doc.getElementsByTagName("statistics").getLength() > 0);
        assertTrue(doc.getElementsByTagName("zscore").getLength() > 0);
        assertTrue(doc.getElementsByTagName("norm").getLength() > 0);
        assertTrue(doc.getElementsByTagName("header").getLength() > 0);
        assertTrue(doc.getElementsByTagName("note").getLength() > 0);
        assertEquals(648, doc.getElementsByTagName("isi").getLength());
        assertTrue(xml.contains("Commission Errors"), xml);

        // a format without normative data: the reports without z-scores
        final Path other = dir.resolve("format2.tova");
        Files.write(other, TestData.dump(TestData.test(2)));
        final String xml2 = run(System.in, "reports.AnalysisXMLReader", other.toString());
        assertTrue(xml2.contains("</sessions>") && !xml2.contains("zscore"), xml2);
        // A format without norms still gives a legend and one spreadsheet row.
        assertEquals(2, run(System.in, "reports.Spreadsheet", other.toString()).split("\\R").length);
    }

    @Test
    void validNormalTestMatchingTheAdhdSampleReportsWithoutSummary() throws Exception {
        // slow and variable responses, a few errors in the second half: within normal limits, ADHD score below -1.8
        final TestInfo test = TestData.test(1);
        final data.TestPattern pattern = data.TestPattern.getForTest(test);
        final List<Response> responses = TestData.responses(test);
        int targets = 0;
        // These are commission counts per quarter of 162 stimuli. With four slots, more than 648
        // responses would overrun the array.
        final int[] commissions = new int[4];
        for (int i = 0; i < responses.size(); i++) {
            final int quarter = i / 162;
            if (pattern.isTarget(i)) {
                // In the second half, every 30th target becomes an omission, with no times.
                if (quarter >= 2 && targets % 30 == 0)
                    responses.set(i, new Response(false, false, new ArrayList<Integer>()));
                else
                    responses.get(i).getTime().set(0, targets % 2 == 0 ? 345 : 565);
                targets++;
            } else if (quarter >= 2 && commissions[quarter]++ == 0)
                responses.set(i, new Response(false, false, new ArrayList<Integer>(Arrays.asList(350))));
        }
        test.setResponses(responses);
        final Interpretation interp = new Interpretation(test, Analysis.analyze(test, 150).toArray(new Analysis[0]));
        interp.interpret();
        // The responses above are tuned for this outcome. The message shows the score and notes if
        // it stops holding.
        assertTrue(interp.isValid() && interp.isNormal() && interp.matchesADHD(), interp.getADHDScore() + " " + interp.getNormNotes());
        final Path path = dir.resolve("adhd.tova");
        Files.write(path, TestData.dump(test));

        final String xml = run(System.in, "reports.AnalysisXMLReader", path.toString());
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertTrue(xml.contains("TOVA Interpretation Summary"), xml);
        // The title is present, but no note may carry the summary class.
        for (int i = 0; i < doc.getElementsByTagName("note").getLength(); i++)
            assertFalse(doc.getElementsByTagName("note").item(i).getAttributes().getNamedItem("class").getNodeValue().equals("summary"));

        final String[] lines = run(System.in, "reports.Spreadsheet", path.toString()).split("\\R");
        final double adhd = Double.parseDouble(fields(lines[1]).get(fields(lines[0]).indexOf("ADHDSC")));
        // The spreadsheet column and the interpretation must agree to within 1e-9.
        assertEquals(interp.getADHDScore(), adhd, 1e-9);
    }
}
