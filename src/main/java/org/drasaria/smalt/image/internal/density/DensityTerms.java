package org.drasaria.smalt.image.internal.density;

import org.drasaria.smalt.image.PixelDensity;

/**
 * Converts a {@link PixelDensity} into whole-number terms where the codec's
 * box format can only carry integers.
 */
public final class DensityTerms {

    /**
     * The density as whole {@code [horizontal, vertical]} values in {@code unit}.
     *
     * <p>Each axis is rounded to a whole number. A density whose rounded value
     * is below the minimum of 1 or above {@code max} cannot be stored and is
     * rejected.</p>
     *
     * @param density the density
     * @param unit    the unit the terms should be expressed in
     * @param max     the largest value the codec's box can store
     * @return horizontal then vertical, in the requested unit
     * @throws IllegalArgumentException when either axis has no storable term
     */
    public static long[] rounded(PixelDensity density, PixelDensity.Unit unit, long max) {
        PixelDensity converted = density.to(unit);
        // Rounding happens after conversion to the unit. For example, 72.4 rounds to 72, while 0.4
        // rounds to 0 and is rejected.
        long horizontal = Math.round(converted.horizontal());
        long vertical = Math.round(converted.vertical());
        if (horizontal < 1 || vertical < 1 || horizontal > max || vertical > max) {
            throw new IllegalArgumentException(
                    "pixel density " + converted.horizontal() + "x" + converted.vertical()
                            + " " + unit + " does not round to whole values from 1 to " + max);
        }
        return new long[]{horizontal, vertical};
    }

    /**
     * The pixel aspect ratio as {@code [horizontal, vertical]} terms.
     *
     * <p>The values are kept as they are when both are whole numbers of at
     * most {@code max}. Any other ratio is replaced by a continued-fraction
     * approximation whose terms fit {@code max}.</p>
     *
     * @param density the density whose aspect ratio is kept; units never matter
     * @param max     the largest term the codec's box can store
     * @return horizontal then vertical terms of the ratio
     * @throws IllegalArgumentException when the ratio is outside the range the
     *                                  terms can express
     */
    public static long[] ratio(PixelDensity density, long max) {
        double horizontal = density.horizontal();
        double vertical = density.vertical();
        // Whole values within max are kept unreduced, so 300:300 stays 300:300 rather than
        // becoming 1:1.
        if (horizontal == Math.rint(horizontal) && vertical == Math.rint(vertical)
                && horizontal <= max && vertical <= max) {
            return new long[]{(long) horizontal, (long) vertical};
        }
        // A zero vertical gives an infinite ratio and NaN input gives a NaN one; fraction returns
        // null for both, which leads to the exception below.
        long[] best = fraction(horizontal / vertical, max);
        if (best == null) {
            throw new IllegalArgumentException(
                    "pixel aspect ratio " + horizontal + ":" + vertical
                            + " is not representable with values from 1 to " + max);
        }
        return best;
    }

    /**
     * The last continued-fraction convergent of {@code value} whose numerator
     * and denominator are both at most {@code max}, or {@code null} when
     * {@code value} lies outside {@code [1 / max, max]}.
     */
    public static long[] fraction(double value, long max) {
        // The check is written as a negated >= so that NaN also fails it.
        if (!(value >= 1d / max) || value > max) {
            return null;
        }
        // These seed the convergent recurrence: p/q for the two steps before the first term are
        // 0/1 and 1/0.
        long prevP = 0;
        long p = 1;
        long prevQ = 1;
        long q = 0;
        long bestP = 0;
        long bestQ = 0;
        double current = value;
        // This caps the expansion; each step also stops once a term or a convergent exceeds max.
        for (int i = 0; i < 64; i++) {
            long term = (long) Math.floor(current);
            if (term > max) {
                break;
            }
            long nextP = term * p + prevP;
            long nextQ = term * q + prevQ;
            if (nextP > max || nextQ > max) {
                break;
            }
            bestP = nextP;
            bestQ = nextQ;
            double fraction = current - term;
            // Example with 1.5 and max 255: the convergents are 1/1 and then 3/2, which equals the
            // value and ends the loop.
            if ((double) bestP / bestQ == value || fraction == 0) {
                break;
            }
            current = 1 / fraction;
            prevP = p;
            prevQ = q;
            p = bestP;
            q = bestQ;
        }
        // bestP stays 0 only when no convergent with a nonzero numerator fits, which needs a value
        // below 1; 1/max, the smallest storable ratio, is returned then.
        return bestP == 0 ? new long[]{1, max} : new long[]{bestP, bestQ};
    }
}
