package org.drasaria.smalt;

import org.drasaria.smalt.internal.simd.Simd;
import org.drasaria.smalt.internal.task.ParallelBands;

/** Runtime capabilities detected on this platform. */
public final class MediaRuntime {
    private MediaRuntime() {
        // Thrown so that even reflective instantiation of this static-only holder fails.
        throw new AssertionError();
    }

    /** Whether vectorized code paths are enabled. */
    public static boolean isVectorized() {
        // Reports the Simd flag as it stands; no detection runs in this call.
        return Simd.ENABLED;
    }

    /** Preferred vector width in bits. */
    public static int vectorBits() {
        return Simd.preferredBits();
    }

    /** Number of threads used for parallel work. */
    public static int parallelism() {
        return ParallelBands.THREADS;
    }
}
