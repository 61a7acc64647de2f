package org.drasaria.smalt.internal.tiff;

/**
 * Image file directory (IFD) of a TIFF structure.
 */
public final class Ifd {

    /**
     * How far parsing tolerates an inconsistent structure, and how large an
     * IFD it accepts at all.
     *
     * @param maxEntries    the most entries an IFD may declare
     * @param clampTruncated whether a value that overruns the file is clamped to what is
     *                      present rather than rejected
     * @param unknownTypeSize the element size assumed for a field type with no known size;
     *                        {@code 0} or {@code 1}
     * @param maxValueBytes the largest value, in bytes, that is accepted
     */
    public record Policy(
            int maxEntries,
            boolean clampTruncated,
            int unknownTypeSize,
            long maxValueBytes) {
        /**
         * Rejects a non-positive entry or value cap, and any unknown-type size other than 0 or 1.
         * Both STRICT and LENIENT pass these checks, so loading the class never throws.
         */
        public Policy {
            if (maxEntries <= 0 || maxValueBytes <= 0 || unknownTypeSize != 0 && unknownTypeSize != 1) {
                throw new IllegalArgumentException("invalid TIFF policy");
            }
        }

        /**
         * Rejects values that overrun the file, assumes no size for unknown
         * types, and puts no limit on the size of a value.
         */
        public static final Policy STRICT = new Policy(65_536, false, 0, Long.MAX_VALUE);

        /**
         * Clamps values that overrun the file, assumes one byte per element of
         * an unknown type, and caps an IFD at 4096 entries and a value at
         * 256 MiB.
         */
        public static final Policy LENIENT = new Policy(4096, true, 1, 256L << 20);
    }
}
