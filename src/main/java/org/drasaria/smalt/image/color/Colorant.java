/*
 * Pairs a channel name with three values in the profile connection space, either Lab or XYZ. The
 * factory of() decodes the integer triple stored for one channel in IccReader.Colorants, and the
 * constructor keeps the resulting array as it is. Equality and hashing compare the array contents,
 * not its identity.
 */
package org.drasaria.smalt.image.color;

import java.util.Arrays;
import java.util.Objects;

/**
 * A named channel of a colour space and its value in the profile connection space (Lab or XYZ).
 */
public final class Colorant {
    private final String name;
    private final ProfileColorSpace connectionSpace;
    private final double[] connectionSpaceValues;

    /**
     * Stores the passed array itself rather than a copy.
     */
    Colorant(String name, ProfileColorSpace connectionSpace, double[] connectionSpaceValues) {
        this.name = name;
        this.connectionSpace = connectionSpace;
        this.connectionSpaceValues = connectionSpaceValues;
    }

    /**
     * Reads the triple at index*3. XYZ values divide by 32768, so 32768 gives 1.0. For Lab, L
     * scales 0..65535 to 0..100, and a and b map 0 to -128 and 65535 to 127.
     */
    static Colorant of(IccReader.Colorants colorants, int index, boolean xyz) {
        double[] pcs = new double[3];
        for (int c = 0; c < 3; c++) {
            int value = colorants.pcs()[index * 3 + c];
            if (xyz) {
                pcs[c] = value / 32768.0;
            } else if (c == 0) {
                pcs[c] = value * 100.0 / 65535.0;
            } else {
                pcs[c] = value * 255.0 / 65535.0 - 128.0;
            }
        }
        return new Colorant(colorants.names()[index],
                xyz ? ProfileColorSpace.XYZ : ProfileColorSpace.LAB, pcs);
    }

    /**
     * The channel name.
     */
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Colorant that
                && name.equals(that.name)
                && connectionSpace == that.connectionSpace
                && Arrays.equals(connectionSpaceValues, that.connectionSpaceValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, connectionSpace, Arrays.hashCode(connectionSpaceValues));
    }

    @Override
    public String toString() {
        return "Colorant[" + name + ", " + connectionSpace + " " + Arrays.toString(connectionSpaceValues) + "]";
    }
}
