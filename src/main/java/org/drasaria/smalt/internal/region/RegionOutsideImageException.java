package org.drasaria.smalt.internal.region;

/**
 * A decode region reaches outside the image.
 *
 * <p>This is a caller error, not bad input. It stands apart from
 * {@link org.drasaria.smalt.MediaException} so the
 * {@link org.drasaria.smalt.internal.limits.Guards} boundary lets it propagate as itself instead
 * of rewriting it into a corruption report.
 */
public final class RegionOutsideImageException extends IllegalArgumentException {

    /**
     * It extends IllegalArgumentException, so Guards must catch it before its RuntimeException
     * branch.
     */
    public RegionOutsideImageException(String message) {
        super(message);
    }
}
