package util;

import java.util.Iterator;

/**
 * Count, mean and variance of a set of values, such as response times or
 * normative data.
 */
public class MeanVariance {
    /** Number of values, or -1 when unknown (normative data). */
    private final int count;
    /** Mean of the values. */
    private final double mean;
    /** Sample variance of the values. */
    private final double variance;

    /**
     * Creates a record of known statistics.
     * @param count Number of values, or -1 when unknown.
     * @param mean Mean of the values.
     * @param stddev Standard deviation of the values.
     */
    public MeanVariance(final int count, final double mean, final double stddev) {
        this.count = count;
        this.mean = mean;
        this.variance = stddev * stddev;
    }

    /**
     * Computes the statistics of some values.  With fewer than two values
     * the variance is 0, with none the mean is 0 too.
     * @param values The values.
     */
    public MeanVariance(final Iterator<Integer> values) {
        int n = 0;
        double sum = 0;
        double sumSquares = 0;
        while (values.hasNext()) {
            final double v = values.next();
            n++;
            sum += v;
            sumSquares += v * v;
        }
        count = n;
        mean = n == 0 ? 0 : sum / n;
        variance = n < 2 ? 0 : Math.max(0, (sumSquares - n * mean * mean) / (n - 1));
    }

    /**
     * @return the number of values
     */
    public int getResponseCount() {
        return count;
    }

    /**
     * @return the mean
     */
    public double getMean() {
        return mean;
    }

    /**
     * @return the sample variance
     */
    public double getVariance() {
        return variance;
    }

    /**
     * @return the standard deviation
     */
    public double getStddev() {
        return Math.sqrt(variance);
    }
}
