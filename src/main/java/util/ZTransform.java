package util;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * The inverse of the standard normal distribution.
 */
public final class ZTransform {
    /** The standard normal distribution. */
    private static final NormalDistribution normal = new NormalDistribution();

    /** No instances. */
    private ZTransform() { }

    /**
     * @param p A probability, strictly between 0 and 1.
     * @return the z score below which that share of the standard normal lies
     */
    public static double z(final double p) {
        return normal.inverseCumulativeProbability(p);
    }
}
