package org.drasaria.smalt.image.color;

/// Black-preservation mode for CMYK to CMYK conversions.
///
/// `NONE` keeps no preservation at all, `K_ONLY` maps black-only input to black-only output, and
/// `K_PLANE` also keeps the black of mixed colours, recomputing the other inks to match.
public enum BlackPreservation {
    NONE,
    /**
     * K_ONLY changes only inputs whose C, M and Y are all exactly zero.
     */
    K_ONLY,
    K_PLANE
}
