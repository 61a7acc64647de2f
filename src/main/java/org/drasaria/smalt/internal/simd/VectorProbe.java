package org.drasaria.smalt.internal.simd;

import jdk.incubator.vector.IntVector;

/**
 * Reads the preferred vector width through {@code jdk.incubator.vector}.
 *
 * <p>Isolated in its own class so that the module's classes load only after the module has been
 * confirmed present, and so that a linking failure reaches the caller as a {@link LinkageError}.
 */
final class VectorProbe {

    static int preferredBits() {
        // Touching IntVector loads the incubator module, so this runs only after Simd confirms it
        // is resolvable.
        return IntVector.SPECIES_PREFERRED.vectorBitSize();
    }
}
