package org.drasaria.smalt.internal.simd;

/**
 * Detects once whether vector code may be used, and how wide.
 *
 * <p>The {@code jdk.incubator.vector} module is optional, so detection first checks that it is
 * resolvable; {@link VectorProbe} is then loaded under a {@link LinkageError} guard.
 */
public final class Simd {

    /**
     * Whether any vector path may be used.
     */
    public static final boolean ENABLED = detect();

    /**
     * Probed only when ENABLED, so VectorProbe never loads without the module. ENABLED is declared
     * first, so it is set before this runs.
     */
    private static final int PREFERRED_BITS = ENABLED ? VectorProbe.preferredBits() : 0;

    /**
     * Whether the preferred vector width is at least 256 bits.
     */
    public static final boolean WIDE = PREFERRED_BITS >= 256;

    /**
     * The preferred vector width.
     *
     * @return the width in bits, or {@code 0} when vectors are not enabled
     */
    public static int preferredBits() {
        return PREFERRED_BITS;
    }

    private static boolean detect() {
        if (!permitted(System.getProperty("smalt.simd"), System.getProperty("os.name", ""))) {
            return false;
        }
        // This must precede any use of VectorProbe; loading it without the module fails with a
        // linkage error.
        if (ModuleLayer.boot().findModule("jdk.incubator.vector").isEmpty()) {
            return false;
        }

        int bits;
        try {
            bits = VectorProbe.preferredBits();
        } catch (LinkageError e) {
            return false;
        }
        // Vectors narrower than 128 bits are never used.
        if (bits < 128) {
            return false;
        }

        // Off x86 any width of at least 128 bits is accepted.
        return !isX86(System.getProperty("os.arch", "")) || x86VectorsCompile(bits);
    }

    /**
     * Whether the system properties permit vectorisation at all.
     *
     * <p>{@code -Dsmalt.simd=false} always opts out. On Windows vectors are off by default, and
     * {@code -Dsmalt.simd=true} opts back in.
     */
    static boolean permitted(String property, String os) {
        if ("false".equalsIgnoreCase(property)) {
            return false;
        }
        // A null property keeps the defaults. The OS test is a case-sensitive prefix match.
        return !os.startsWith("Windows") || "true".equalsIgnoreCase(property);
    }

    /**
     * Whether the architecture is 32- or 64-bit x86.
     */
    static boolean isX86(String arch) {
        return switch (arch) {
            case "amd64", "x86_64", "x86", "i386", "i486", "i586", "i686" -> true;
            default -> false;
        };
    }

    private static boolean x86VectorsCompile(int bits) {
        // HotSpotFlags loads only when jdk.management is resolvable, for the same reason
        // VectorProbe is guarded.
        if (ModuleLayer.boot().findModule("jdk.management").isPresent()) {
            try {
                // Require AVX2 or better when the flag can be read.
                int useAvx = HotSpotFlags.intFlag("UseAVX");
                // -1 means the flag was unreadable; control then falls through to the width test.
                if (useAvx >= 0) {
                    return useAvx >= 2;
                }
            } catch (LinkageError | RuntimeException ignored) {
            }
        }
        // Without the flag, fall back to the preferred width.
        return bits >= 256;
    }

}
