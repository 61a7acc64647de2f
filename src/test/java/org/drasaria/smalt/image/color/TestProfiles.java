/*
 * Builds a whole ICC profile byte array in memory. cmyk samples a forward ink model and its
 * inverse into two lookup tables through mft2, which calls a Node once for every grid point. It
 * then lays out the 128-byte header, the tag table and the 4-byte-aligned tag data in one buffer.
 * The forward model turns inks into reflectances with reflect and those into Lab with lab. The
 * inverse reads Lab back through rgb and undoes reflect with black generation. RGB_TO_XYZ and
 * WHITE feed both directions, so a change to either moves both tables together.
 */
package org.drasaria.smalt.image.color;

import java.nio.ByteBuffer;

/**
 * Small ICC profiles written for the tests: a v2 CMYK printer profile of an ideal subtractive press
 * (mft2 A2B0 and B2A0 tables, Lab connection space).
 */
final class TestProfiles {
    /**
     * Row-major 3x3 matrix that lab applies and rgb inverts. Its rows sum to about WHITE, so
     * reflectance 1 in all three channels lands near L 100, a 0, b 0.
     */
    private static final double[] RGB_TO_XYZ = {
        0.4360747, 0.3850649, 0.1430804, 0.2225045, 0.7168786, 0.0606169, 0.0139322, 0.0971045, 0.7141733};
    /**
     * Reference white that lab divides by and rgb multiplies back in, also written as the header
     * illuminant at byte 68.
     */
    private static final double[] WHITE = {0.9642, 1.0, 0.8249};
    /** The paper's white, a little darker and yellower than the illuminant. */
    private static final double[] PAPER = {0.93, 0.96, 0.74};
    /** Reflectance of the darkest ink mix. */
    private static final double FLOOR = 0.03;

    private TestProfiles() {
    }

    /**
     * A CMYK profile whose separation replaces {@code gcr} of the common grey of C, M and Y by K.
     */
    static byte[] cmyk(double gcr) {
        // Five points per ink over four inks give 625 nodes. Lab is stored with L scaled so that
        // 100 becomes 0xFF00, and with a and b offset by 128 and scaled by 256, so a = 0 becomes
        // 32768.
        ByteBuffer a2b = mft2(4, 3, 5, (in, out) -> {
            double[] lab = lab(new double[]{reflect(in[0], in[3]), reflect(in[1], in[3]), reflect(in[2], in[3])});
            out[0] = lab[0] / 100 * 0xFF00;
            out[1] = (lab[1] + 128) * 256;
            out[2] = (lab[2] + 128) * 256;
        });
        ByteBuffer b2a = mft2(3, 4, 11, (in, out) -> {
            double[] c = new double[3];
            // Grid positions in 0..1 stand for 16-bit codes, so they are scaled to 65535 before
            // the A2B0 encoding is undone; position 1 gives L about 100.4 and a, b just under 128.
            double[] rgb = rgb(in[0] * 65535 / 0xFF00 * 100, in[1] * 65535 / 256 - 128, in[2] * 65535 / 256 - 128);
            for (int i = 0; i < 3; i++) {
                c[i] = 1 - (Math.clamp(rgb[i], FLOOR, 1) - FLOOR) / (1 - FLOOR);
            }
            // Black takes gcr of the smallest ink, and each coloured ink is rescaled so that
            // reflect(out, k) gives back its reflectance. Example: c = 0.6, 0.5, 0.8 with gcr 0.5
            // gives k 0.25 and C 0.467, M 0.333, Y 0.733.
            double k = Math.min(c[0], Math.min(c[1], c[2])) * gcr;
            for (int i = 0; i < 3; i++) {
                // At k of 1 or more, 1 - k would be zero or negative, so the coloured inks are set
                // to 0.
                out[i] = (k >= 1 ? 0 : (c[i] - k) / (1 - k)) * 65535;
            }
            out[3] = k * 65535;
        });
        ByteBuffer wtpt = ByteBuffer.allocate(20).put("XYZ ".getBytes()).putInt(0)
            .putInt(s15(PAPER[0])).putInt(s15(PAPER[1])).putInt(s15(PAPER[2]));
        ByteBuffer[] tags = {wtpt, a2b, b2a};
        String[] names = {"wtpt", "A2B0", "B2A0"};
        // Tag data starts after the 128-byte header, the 4-byte count and 12 bytes per entry,
        // which is 168 here. Each tag is padded to a multiple of 4, so the 20-byte wtpt puts A2B0
        // at 188. A2B0's 3830 bytes round up to 3832, so B2A0 starts at 4020 and the profile ends
        // at 14748.
        int offset = 128 + 4 + 12 * tags.length;
        ByteBuffer table = ByteBuffer.allocate(4 + 12 * tags.length).putInt(tags.length);
        for (int i = 0; i < tags.length; i++) {
            table.put(names[i].getBytes()).putInt(offset).putInt(tags[i].capacity());
            offset += (tags[i].capacity() + 3) & ~3;
        }
        ByteBuffer profile = ByteBuffer.allocate(offset);
        // The total size goes first. Position jumps leave the reserved fields zero and put the
        // signature at 36, the white at 68 and the tag table at 128.
        profile.putInt(offset).putInt(0).putInt(0x02100000).put("prtrCMYKLab ".getBytes())
            .position(36).put("acsp".getBytes()).position(68)
            .putInt(s15(WHITE[0])).putInt(s15(WHITE[1])).putInt(s15(WHITE[2])).position(128).put(table.flip());
        for (ByteBuffer tag : tags) {
            // The position is rounded up after each tag so the data lands at the padded offsets
            // already written in the table.
            profile.put(tag.flip()).position((profile.position() + 3) & ~3);
        }
        return profile.array();
    }

    private static double reflect(double ink, double black) {
        return FLOOR + (1 - FLOOR) * (1 - ink) * (1 - black);
    }

    private static double[] lab(double[] rgb) {
        double[] f = new double[3];
        for (int i = 0; i < 3; i++) {
            double t = (RGB_TO_XYZ[i * 3] * rgb[0] + RGB_TO_XYZ[i * 3 + 1] * rgb[1] + RGB_TO_XYZ[i * 3 + 2] * rgb[2])
                / WHITE[i];
            f[i] = t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
        }
        return new double[]{116 * f[1] - 16, 500 * (f[0] - f[1]), 200 * (f[1] - f[2])};
    }

    private static double[] rgb(double l, double a, double b) {
        double fy = (l + 16) / 116;
        double[] f = {fy + a / 500, fy, fy - b / 200};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = WHITE[i] * (f[i] > 6.0 / 29 ? f[i] * f[i] * f[i] : (116 * f[i] - 16) * 27 / 24389);
        }
        double det = RGB_TO_XYZ[0] * (RGB_TO_XYZ[4] * RGB_TO_XYZ[8] - RGB_TO_XYZ[5] * RGB_TO_XYZ[7])
            - RGB_TO_XYZ[1] * (RGB_TO_XYZ[3] * RGB_TO_XYZ[8] - RGB_TO_XYZ[5] * RGB_TO_XYZ[6])
            + RGB_TO_XYZ[2] * (RGB_TO_XYZ[3] * RGB_TO_XYZ[7] - RGB_TO_XYZ[4] * RGB_TO_XYZ[6]);
        double[] rgb = new double[3];
        for (int r = 0; r < 3; r++) {
            // Cramer's rule: column r replaced by xyz.
            double[] m = RGB_TO_XYZ.clone();
            for (int i = 0; i < 3; i++) {
                m[i * 3 + r] = xyz[i];
            }
            rgb[r] = (m[0] * (m[4] * m[8] - m[5] * m[7]) - m[1] * (m[3] * m[8] - m[5] * m[6])
                + m[2] * (m[3] * m[7] - m[4] * m[6])) / det;
        }
        return rgb;
    }

    private interface Node {
        void at(double[] in, double[] out);
    }

    /** An mft2 tag with identity input and output tables and a grid of {@code points} per input. */
    private static ByteBuffer mft2(int inputs, int outputs, int points, Node node) {
        int nodes = (int) Math.pow(points, inputs);
        // The 52 bytes hold the fixed fields and the matrix, followed by two 2-byte entries per
        // input and output table and one 2-byte sample per output per node.
        ByteBuffer tag = ByteBuffer.allocate(52 + (inputs + outputs) * 4 + nodes * outputs * 2);
        tag.put("mft2".getBytes()).putInt(0).put((byte) inputs).put((byte) outputs).put((byte) points).put((byte) 0);
        for (int i = 0; i < 9; i++) {
            // Identity matrix in s15Fixed16: 0x10000 at the diagonal indices 0, 4 and 8.
            tag.putInt(i % 4 == 0 ? 0x10000 : 0);
        }
        tag.putShort((short) 2).putShort((short) 2);
        for (int i = 0; i < inputs; i++) {
            tag.putShort((short) 0).putShort((short) 0xFFFF);
        }
        double[] in = new double[inputs];
        double[] out = new double[outputs];
        for (int n = 0; n < nodes; n++) {
            // The first input varies slowest.
            for (int i = inputs - 1, rest = n; i >= 0; i--, rest /= points) {
                // With 5 points, node 7 puts 0.5 in the last input and 0.25 in the one before it.
                in[i] = rest % points / (points - 1.0);
            }
            node.at(in, out);
            for (double value : out) {
                // The value is rounded and clamped to 0..0xFFFF; the short cast keeps the low 16
                // bits, so 0xFFFF is written as two 0xFF bytes.
                tag.putShort((short) Math.clamp(Math.round(value), 0, 0xFFFF));
            }
        }
        for (int i = 0; i < outputs; i++) {
            tag.putShort((short) 0).putShort((short) 0xFFFF);
        }
        return tag;
    }

    private static int s15(double value) {
        // s15Fixed16 with rounding: 0.93 becomes 60948.
        return (int) Math.round(value * 65536);
    }
}
