package org.drasaria.smalt.internal.simd;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;

/**
 * Reads the HotSpot VM's own configuration.
 *
 * <p>Kept in its own class because it touches {@code jdk.management}, whose presence the caller
 * checks before loading it.
 */
final class HotSpotFlags {

    /**
     * Returns the integer value of the named HotSpot flag, or {@code -1} when it cannot be read.
     */
    static int intFlag(String name) {
        try {
            String value = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
                .getVMOption(name).getValue();
            // NumberFormatException is an IllegalArgumentException, so a boolean or non-numeric
            // flag value also ends in -1.
            return Integer.parseInt(value);
        } catch (IllegalArgumentException e) { // unknown flag or non-numeric value
            return -1;
        }
    }
}
