package reports;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.TestInfo;
import data.TestPattern;
import file.ChecksumOutputStream;
import file.Cipher;
import file.Tova7File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PDF, RTF and text reports of report.xsl and compare.xsl, read back. */
class TovaPDFReportTest {
    /**
     * These are loaded once for all tests, so no test may change them.
     */
    static TestInfo first, second;

    @BeforeAll
    static void load() throws Exception {
        // Two seeds give two different tests, so the comparison columns differ.
        first = load(42);
        second = load(7);
    }

    /** A T.O.V.A. 7 data file (format 1) with random responses, read back. */
    static TestInfo load(long seed) throws Exception {
        TestInfo info = new TestInfo();
        info.setFormat(1);
        info.setVersion("7.3");
        TestPattern pattern = TestPattern.getForTest(info);
        Random random = new Random(seed);
        StringBuilder s = new StringBuilder();
        // The header lines go one per line. Padded fields keep the width given by their format.
        for (String line : new String[] {"0042|00", "1", String.format("%-30s", "Doe, John Q"),
                "5", "17", "1999", "30", "M", "0", "0", "0", "0", String.format("%-30s", "Tester T"),
                "10", "30", "0", "6", "1", "2009", "SN1234", "7.3", "1", "2000", "200", "300", "150", "0",
                "Ritalin                        1000 40", "[]                             0 0",
                "[]                             0 0"}) {
            s.append(line).append('\n');
        }
        s.append("0\n".repeat(122)).append(String.format("%-480s", "A test comment")).append("\n130\n");
        for (int i = 0; i < pattern.size(); i++) {
            // There is one draw per stimulus, so a fixed seed gives the same file on every run.
            double r = random.nextDouble();
            if (pattern.isTarget(i)) {
                // About 5% of targets get the "3" line with time 0. The rest get a time from 300
                // to 600 ms inclusive.
                s.append(r < 0.05 ? "T 3 0 F F\n" : "T 1 " + (300 + random.nextInt(301)) + " F F\n");
            } else {
                // About 3% of non-targets get a response from 300 to 500 ms.
                s.append(r < 0.03 ? "N 4 " + (300 + random.nextInt(201)) + " F F\n" : "N 2 0 F F\n");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed by try-with-resources before toByteArray, so whatever is written on
        // close is in the bytes.
        try (OutputStream out = new ChecksumOutputStream(Cipher.encipher(bytes))) {
            out.write(s.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return new Tova7File(new ByteArrayInputStream(bytes.toByteArray())).getTestInfo();
    }

    /** A whole-test statistic as the stylesheets print it: the XML's "%f", then format-number 0.##. */
    static String shown(double value) {
        // This mirrors the stylesheet rounding. 412.3456789 becomes "412.345679" with six
        // decimals, then "412.35"; Locale.ROOT keeps the period.
        double xml = Double.parseDouble(String.format("%f", value));
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(xml);
    }

    static Analysis whole(TestInfo test) {
        List<Analysis> analysis = Analysis.analyze(test, 150);
        // The last analysis is the whole test; the earlier ones are its parts.
        return analysis.get(analysis.size() - 1);
    }

    static byte[] pdf(TovaPDFReport report, TestInfo... tests) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        report.generatePDF(List.of(tests), out);
        return out.toByteArray();
    }

    static String text(byte[] pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            // Whitespace is collapsed to single spaces so phrases match across line breaks in the
            // PDF.
            return new PDFTextStripper().getText(document).replaceAll("\\s+", " ");
        }
    }

    @Test
    void pdfOfOneTestShowsSubjectNotesAndStatistics() throws Exception {
        String text = text(pdf(new TovaPDFReport(), first));
        assertTrue(text.contains("Doe, John Q"), text);
        assertTrue(text.contains("Tabulated Data"), text);
        // the mean correct response time of the whole test, the T column's value
        assertTrue(text.contains(shown(whole(first).getCorrectResponse().getMean())), text);
        Analysis[] analysis = Analysis.analyze(first, 150).toArray(new Analysis[0]);
        Interpretation interpretation = new Interpretation(first, analysis);
        interpretation.interpret();
        assertTrue(text.contains(interpretation.getSummary().trim()), text);
        assertTrue(text.contains(interpretation.getValidityNotes().get(0).trim()), text);
    }

    @Test
    void comparisonPdfHasAColumnPerTest() throws Exception {
        String text = text(pdf(new TovaPDFReport(TovaPDFReport.COMPARE_REPORT), first, second));
        assertTrue(text.contains("Comparison of 2 tests"), text);
        assertTrue(text.contains("Doe, John Q"), text);
        for (TestInfo test : List.of(first, second)) {
            // The report shows variability as the square root of the variance.
            double variability = Math.sqrt(whole(test).getCorrectResponse().getVariance());
            assertTrue(text.contains(shown(variability)), text);
        }
    }

    @Test
    void rtfAndTextCarryTheSameReport() throws Exception {
        String correct = String.valueOf(whole(first).getCorrectResponse().getResponseCount());
        ByteArrayOutputStream rtf = new ByteArrayOutputStream();
        new TovaPDFReport().generateRTF(List.of(first), rtf);
        // ISO-8859-1 maps every byte to one char, so the RTF control words survive decoding.
        String rtfText = rtf.toString(StandardCharsets.ISO_8859_1).replaceAll("\\s+", " ");
        assertTrue(rtfText.startsWith("{\\rtf"));
        assertTrue(rtfText.contains("Doe, John Q"));
        // This takes the row from its label to \row. The text before its last \cell must end with
        // the count.
        String row = rtfText.substring(rtfText.indexOf("Correct Responses"));
        row = row.substring(0, row.indexOf("\\row"));
        assertTrue(row.substring(0, row.lastIndexOf("\\cell")).endsWith(" " + correct + " "), row);
        assertTrue(rtfText.contains("\\pict"), "charts are pictures in RTF");

        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        new TovaPDFReport().generateTXT(List.of(first), txt);
        String plain = txt.toString(StandardCharsets.UTF_8);
        assertTrue(plain.contains("Doe, John Q"), plain);
        String line = plain.lines().filter(l -> l.contains("Correct Responses")).findFirst().orElse("");
        assertTrue(line.trim().endsWith(" " + correct), plain);
    }

    @Test
    void disabledPageIsAbsent() throws Exception {
        TovaPDFReport report = new TovaPDFReport();
        // Every page except the tables is enabled.
        report.setPages(EnumSet.complementOf(EnumSet.of(AnalysisXMLReader.Page.TABLES)));
        String text = text(pdf(report, first));
        assertTrue(text.contains("Response Patterns"), text);
        assertFalse(text.contains("Tabulated Data"), text);
        assertFalse(text.contains("Correct Nonresponses"), text);
    }

    @Test
    void chartIsDrawnIntoThePdf() throws Exception {
        TovaPDFReport report = new TovaPDFReport();
        report.setPages(EnumSet.of(AnalysisXMLReader.Page.NORMS));
        byte[] pdf = pdf(report, first);
        // the axis label is only an attribute of tova:chart: JFreeChart drew it
        assertTrue(text(pdf).replace(" ", "").contains("Standardscore"));
        int paths = 0;
        try (PDDocument document = PDDocument.load(pdf)) {
            for (PDPage page : document.getPages()) {
                PDFStreamParser parser = new PDFStreamParser(page);
                parser.parse();
                for (Object token : parser.getTokens()) {
                    // "l" and "c" are PDF line-to and curve-to operators. More than 50 of them
                    // shows the chart was drawn as vector paths.
                    if (token instanceof Operator && List.of("l", "c").contains(((Operator) token).getName())) {
                        paths++;
                    }
                }
            }
        }
        assertTrue(paths > 50, "line and curve operators: " + paths);
    }
}
