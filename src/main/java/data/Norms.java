package data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ui.ExceptionDialog;

import util.MeanVariance;

/**
 * Type of single TOVA performance indicator.
 */
public enum Norms {
    /**
     * Response time.
     */
    RESPONSE("resp"),
    /**
     * Response time variance.
     */
    VARIANCE("var"),
    /**
     * Number of each type of commission.
     */
    COMMISSION("comm"),
    /**
     * Number of errors of omission.
     */
    OMISSION("omis"),
    /**
     * d' statistic.
     */
    DPRIME("dprime");

    /**
     * Base name for files containing norms for this type.
     */
    private final String basename;

    /**
     * Constructor.
     * @param basename
     *            the base name for norm data files for this type.
     */
    private Norms(final String basename) {
        this.basename = basename;
    }

    /**
     * Reads a single mean/variance pair from a normative data file.
     * @param tok
     *            the tokenizer from which to read the value
     * @return the mean/variance pair which was read
     * @throws IOException
     *             if there was a problem reading the data
     */
    private static MeanVariance nextNorm(final StreamTokenizer tok)
            throws IOException {
        tok.nextToken();
        final double mean = tok.nval;
        tok.nextToken();
        final double stddev = tok.nval;
        return new MeanVariance(-1, mean, stddev);
    }

    /**
     * Checks whether the given age is within the given range.
     * @param age
     *            the age to be tested
     * @param tok
     *            the tokenizer to be examined
     * @return <code>true</code> if the current position in the tokenizer represents
     *         an age range containing age; <code>false</code> otherwise
     * @throws IOException
     *             if there was a problem reading the data
     */
    private static boolean ageInRange(final double age, final StreamTokenizer tok)
            throws IOException {
        tok.nextToken();
        final double lo = tok.nval;
        tok.nextToken();
        final double hi = tok.nval;
        // Ranges are half-open: a row "6 8" covers 6.0 up to but not including 8, so age 8 falls
        // in the next row.
        if (age >= lo && age < hi)
            return true;
        return false;
    }

    /**
     * Retrieves the normative data for a particular statistic. The normative
     * data may be retrieved in either format 1 or format 6.
     * @param type
     *            the statistic for which to retrieve the normative data
     * @param visual
     *            whether these are for a Visual TOVA;
     *            <code>false</code> for Auditory TOVA
     * @param format
     *            the format of the normative data to be used (1 or 6)
     * @param age
     *            the age of the subject whose data the normative values
     *            are being used to evaluate
     * @param male
     *            whether the subject is male
     * @return an array of values, giving the mean and variance of the normative
     *         data for the given age and gender; null when the format or the
     *         age has none
     * @throws IOException
     *             if there was an error reading the normative data; no normative
     *             data is returned in this case
     */
    public static MeanVariance[] getNorms(final Norms type,
            final boolean visual, final int format, final double age,
            final boolean male) throws IOException {
        if (format != 1 && format != 6)
            return null;
        // For example, visual RESPONSE reads "vresp.nrm" and auditory DPRIME reads "adprime.nrm".
        final String normFileName = (visual ? "v" : "a") + type.basename + ".nrm";
        InputStream instream;
        try {
            // A missing resource makes getSystemResource return null; the exception that follows
            // is caught here and a dialog shown, so the caller gets null rather than an
            // IOException.
            instream = ClassLoader.getSystemResource(normFileName).openStream();
        }
        catch (final Exception e) {
            new ExceptionDialog(e, "Error reading norm file '" + normFileName
                    + "'.");
            return null;
        }
        final Reader in = new BufferedReader(new InputStreamReader(instream,
                "US-ASCII"));
        try {
            final StreamTokenizer tok = new StreamTokenizer(in);
            // Text from '#' to the end of a line is skipped.
            tok.commentChar('#');
            // Skips one token before the first row; ageInRange then reads each row's two age
            // bounds.
            tok.nextToken();
            while (!ageInRange(age, tok)) {
                // ageInRange has already read past the end, so at EOF no row matched and the
                // result is null.
                if (tok.ttype == StreamTokenizer.TT_EOF)
                    return null; // no row for this age
                // After its two bounds a row holds 28 numbers: 7 statistics, each as male mean and
                // deviation followed by female mean and deviation.
                for (int i = 0; i < 28; ++i)
                    tok.nextToken();
            }
            // For females, skip the male pair of the first statistic.
            if (!male) {
                tok.nextToken();
                tok.nextToken();
            }
            final List<MeanVariance> ret = new LinkedList<MeanVariance>();
            ret.add(nextNorm(tok));
            // Between statistics, skip the other sex's pair, giving 7 values in all.
            for (int i = 1; i < 7; ++i) {
                tok.nextToken();
                tok.nextToken();
                ret.add(nextNorm(tok));
            }
            // Format 6 keeps only entries 0, 1 and 6: seven values shrink to three.
            if (format == 6)
                ret.subList(2, 6).clear();
            return ret.toArray(new MeanVariance[ret.size()]);
        } finally {
            // Also runs on the early null return, so the reader is always closed.
            in.close();
        }
    }

    /**
     * Gets all normative values for the given statistics.
     * @param visual
     *            whether to use Visual or Auditory TOVA data
     * @param format
     *            the format of the normative data (1 or 6)
     * @param age
     *            the subject's age
     * @param male
     *            whether the subject is male
     * @return a Map from each statistic to a set of mean/variance pairs giving
     *         the normative data for the selected statistics for the subject's
     *         age and gender
     * @throws IOException
     *             if there was a problem reading the data
     */
    public static Map<Norms, MeanVariance[]> getNorms(final boolean visual,
            final int format, final double age, final boolean male)
            throws IOException {
        final Map<Norms, MeanVariance[]> norms = new EnumMap<Norms, MeanVariance[]>(
                Norms.class);
        // A type whose file or age row is missing maps to null, and a missing file shows its own
        // dialog.
        for (Norms type : Norms.values())
            norms.put(type, getNorms(type, visual, format, age, male));
        return norms;
    }
}
