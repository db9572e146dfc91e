package data;

import db.TransactionalAspect;

import file.ChecksumOutputStream;
import file.Cipher;
import file.Tova7File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Builds tests and T.O.V.A. 7 data files for the tests, through the
 * program's own classes.
 */
public final class TestData {
    static {
        // Static initialisation runs once, on first use of this class, before any builder touches
        // the transactional layer.
        TransactionalAspect.init(null);
    }

    private TestData() { }

    /**
     * A visual test of the given format, given by a 10 year old boy (or a
     * 4 year old for format 6): every target answered after 400 ms, no
     * other response.
     */
    public static TestInfo test(final int format) {
        final SubjectInfo subject = new SubjectInfo();
        subject.setSubject(42);
        subject.setName("Doe, John Q");
        // Calendar months start at 0. The test date is 1 June 2009, so a birth date of 1 January
        // 2005 makes a 4 year old and 17 May 1999 a 10 year old.
        subject.setBirthDate(format == 6 ? new GregorianCalendar(2005, 0, 1) : new GregorianCalendar(1999, 4, 17));
        subject.setMale(true);
        final TestInfo test = new TestInfo();
        test.setSubject(subject);
        test.setSession(1);
        test.setDate(new GregorianCalendar(2009, 5, 1, 10, 30, 0));
        test.setTester("Tester T");
        test.setComments("A comment");
        test.setSerial("SN1");
        test.setVersion("7.3");
        test.setFormat(format);
        test.setIsi(2000);
        test.setOnTime(200);
        test.setOffTime(300);
        test.setVisual(true);
        test.setMedications(Arrays.asList(new Medication("Ritalin", 10, 4, false)));
        test.setResponses(responses(test));
        return test;
    }

    /** Every target of the test's pattern answered after 400 ms, no other response. */
    public static List<Response> responses(final TestInfo test) {
        final TestPattern pattern = TestPattern.getForTest(test);
        final List<Response> responses = new ArrayList<Response>();
        for (int i = 0; i < pattern.size(); i++)
            responses.add(new Response(false, false, pattern.isTarget(i)
                    ? new ArrayList<Integer>(Arrays.asList(400)) : new ArrayList<Integer>()));
        return responses;
    }

    /** The test as a T.O.V.A. 7 data file. */
    public static byte[] dump(final TestInfo test) throws IOException {
        // The anticipatory time is set for every dump, to the same 150 ms the analyses use.
        Tova7File.useAnticipatoryTime(150);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Tova7File(test).dump(out);
        return out.toByteArray();
    }

    /** The plain text of a data file, without its checksum line. */
    public static String plain(final byte[] file) throws IOException {
        final String text = new String(Cipher.decipher(new ByteArrayInputStream(file)).readAllBytes(), StandardCharsets.US_ASCII);
        // Text without a "CHECKSUM: " marker makes indexOf return -1, and substring then throws.
        return text.substring(0, text.indexOf("CHECKSUM: "));
    }

    /** A data file holding the plain text, with a valid checksum. */
    public static byte[] file(final String plain) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final OutputStream out = new ChecksumOutputStream(Cipher.encipher(bytes));
        out.write(plain.getBytes(StandardCharsets.US_ASCII));
        out.close();
        // The bytes are read only after close, so everything the wrapping streams hold back has
        // been written.
        return bytes.toByteArray();
    }

    /** Reads a data file as the program imports it. */
    public static TestInfo read(final byte[] file) throws IOException {
        final InputStream in = new ByteArrayInputStream(file);
        return new Tova7File(in).getTestInfo();
    }
}
