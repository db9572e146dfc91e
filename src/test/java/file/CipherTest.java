package file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Response;
import data.TestData;
import data.TestInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file cipher program, the checksum streams and the T.O.V.A. 7 data
 * file reader and writer.
 */
class CipherTest {
    @TempDir
    Path dir;

    /**
     * Runs the cipher program with stdin and stdout swapped for byte streams, and restores both in
     * finally even when main throws.
     */
    private static byte[] cipher(final byte[] input, final String... args) throws Exception {
        final PrintStream out = System.out;
        final InputStream in = System.in;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setIn(new ByteArrayInputStream(input));
        try {
            Cipher.main(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return bytes.toByteArray();
    }

    @Test
    void cipherProgramRoundTripAndUsage() throws Exception {
        final byte[] plain = "line one\nline two\n".getBytes(StandardCharsets.US_ASCII);
        final byte[] enc = cipher(plain, "-e");
        // Enciphered output starts with this header line, ended by CRLF.
        assertTrue(new String(enc, StandardCharsets.US_ASCII).startsWith("TOVA_7_2_Data_File\r\n"));
        final Path file = dir.resolve("enc");
        Files.write(file, enc);
        // With -d and a file name, input comes from the file; stdin is given no bytes.
        assertArrayEquals(plain, cipher(new byte[0], "-d", file.toString()));

        // Runs in a separate JVM so the program's exit status, 1 when neither -d nor -e is given,
        // can be checked without ending the test run. Stderr is merged so the usage text is
        // captured too.
        final Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "file.Cipher").redirectErrorStream(true).start();
        final String usage = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(usage.contains("Usage: must have -d or -e"));
    }

    @Test
    void checksumStreamsRejectTamperedData() throws Exception {
        // Reading through ChecksumInputStream yields only the plain text, without the checksum.
        final byte[] file = TestData.file("some data\nmore\n");
        assertEquals("some data\nmore\n", new String(new ChecksumInputStream(
                Cipher.decipher(new ByteArrayInputStream(file))).readAllBytes(), StandardCharsets.US_ASCII));
        final String text = new String(Cipher.decipher(new ByteArrayInputStream(file)).readAllBytes(), StandardCharsets.US_ASCII);
        final ByteArrayOutputStream tampered = new ByteArrayOutputStream();
        final java.io.OutputStream out = Cipher.encipher(tampered);
        // Re-enciphered without recomputing the checksum, so the edited text no longer matches it.
        out.write(text.replace("more", "mores").getBytes(StandardCharsets.US_ASCII));
        out.close();
        assertThrows(StreamCorruptedException.class, () -> new ChecksumInputStream(
                Cipher.decipher(new ByteArrayInputStream(tampered.toByteArray()))).readAllBytes());
        // A header other than the expected one is rejected as soon as deciphering starts.
        assertThrows(IllegalArgumentException.class, () -> Cipher.decipher(
                new ByteArrayInputStream("TOVA_8_Data\n".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    void dataFileRoundTrip() throws Exception {
        final TestInfo test = TestData.test(1);
        final List<Response> responses = TestData.responses(test);
        // Two equal times and an error flag must both round-trip unchanged.
        responses.set(1, new Response(false, false, new ArrayList<Integer>(List.of(420, 420))));
        responses.set(5, new Response(false, true, new ArrayList<Integer>()));
        test.setResponses(responses);
        final TestInfo back = TestData.read(TestData.dump(test));
        // A clean file reports no read problems.
        assertEquals(List.of(), back.getErrors());
        assertEquals("Doe, John Q", back.getSubject().getName());
        assertEquals(test.getSubject().getBirthDate(), back.getSubject().getBirthDate());
        assertEquals(test.getDate(), back.getDate());
        assertEquals("Tester T", back.getTester());
        assertEquals("A comment", back.getComments());
        assertEquals("Ritalin: 10.0 @ 4.0", back.getMedications().get(0).toString());
        assertEquals(648, back.getResponses().size());
        for (int i = 0; i < responses.size(); i++) {
            assertEquals(responses.get(i).getTime(), back.getResponses().get(i).getTime(), "trial " + i);
            assertEquals(responses.get(i).isError(), back.getResponses().get(i).isError(), "trial " + i);
        }
        // a comment of two lines, and no subject number (the empty subject marker)
        test.setComments("A comment\nsecond line");
        test.getSubject().setSubject(-1);
        final TestInfo again = TestData.read(TestData.dump(test));
        assertEquals("A comment\nsecond line", again.getComments());
        assertEquals(-1, again.getSubject().getSubject().intValue());
    }

    @Test
    void dataFileProblemsAreReported() throws Exception {
        final String plain = TestData.plain(TestData.dump(TestData.test(1)));
        // A limit of -1 keeps trailing empty strings, so joining the lines rebuilds the text
        // exactly, final newline included.
        final String[] lines = plain.split("\n", -1);
        // units flag, interpretation flags and the first trial line
        lines[8] = "3";
        // The interpretation flags line is found by its value, 130, rather than by a fixed index.
        final int interp = java.util.Arrays.asList(lines).indexOf("130");
        // The embedded newline pushes "garbage" onto the next line, where the reader reports it as
        // the first ISI.
        lines[interp] = "134\ngarbage";
        // One trial line beyond the test's 648 must be reported as extra data.
        final TestInfo test = TestData.read(TestData.file(String.join("\n", lines) + "N 2 0 F F\n"));
        final String errors = String.join("|", test.getErrors());
        assertTrue(errors.contains("Bad units flag: 3"), errors);
        assertTrue(errors.contains("Bad interpretation flags: 134"), errors);
        assertTrue(errors.contains("first ISI contains garbage, ignoring: \"garbage\""), errors);
        assertTrue(errors.contains("extra data at end of file"), errors);

        lines[interp] = "128";
        // Flags of 128 are not reported as a problem; the read throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> TestData.read(TestData.file(String.join("\n", lines))));
        lines[interp] = "130";
        // A trial line that starts with X stops the read with StreamCorruptedException instead of
        // being recorded as a problem.
        lines[interp + 5] = "X 1 400 F F";
        assertThrows(StreamCorruptedException.class, () -> TestData.read(TestData.file(String.join("\n", lines))));
    }
}
