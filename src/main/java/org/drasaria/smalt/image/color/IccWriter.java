/*
 * Serializes ICC colour profiles into byte arrays. Each builder (rgb, hdr, gray, identity) encodes
 * its tags into a list of Tag records in table order and passes the list to assemble. assemble
 * writes the 128-byte header, the tag table and the 4-byte-aligned tag data, then stamps the MD5
 * profile ID over the finished array. Tags share storage only when they hold the very same byte[]
 * instance, so a builder that wants one stored copy must pass one array, as rgb does after
 * comparing contents. Multi-byte fields are big-endian, and fixed-point values go through s15.
 */
package org.drasaria.smalt.image.color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.image.TransferCharacteristics;
import org.drasaria.smalt.internal.color.TransferFunction;

/**
 * Assembles minimal v4 ICC profiles: header, tag table with shared-tag
 * deduplication, MD5 profile ID, and the tag types the profiles need. A white
 * other than D50 gets a Bradford chad matrix. Transfer curves are para/curv
 * for the analytic laws and a 4096-entry curv table for HDR.
 */
final class IccWriter {

    /**
     * A transfer curve. Parametric forms (including gamma) write a {@code para}
     * tag; a negative function writes a single-entry gamma {@code curv}; a
     * tabulated curve (function -2) writes a {@code curv} table of
     * {@code params().length} 16-bit entries from {@code params()} in {@code [0,1]}.
     */
    record Curve(int function, double... params) {

        /**
         * Parametric type 3 takes g, a, b, c, d in that order: Y = cX below d and (aX+b)^g from d
         * upward, here the sRGB law with a 0.04045 break.
         */
        static final Curve SRGB = new Curve(3, 2.4, 1 / 1.055, 0.055 / 1.055, 1 / 12.92, 0.04045);
        /**
         * Same type 3 layout with g = 1/0.45 ≈ 2.222 and the linear segment of slope 1/4.5 below
         * 0.081.
         */
        static final Curve BT709 = new Curve(3, 1 / 0.45, 1 / 1.099, 0.099 / 1.099, 1 / 4.5, 0.081);

        static Curve gamma(double gamma) {
            // Function 0 is the pure power law Y = X^g, written as a para tag with the single
            // parameter g.
            return new Curve(0, gamma);
        }

        /**
         * Tabulates an arbitrary transfer as a 4096-entry {@code curv}, with
         * every sample clamped to {@code [0,1]}.
         */
        static Curve sampled(TransferCharacteristics transfer) {
            TransferFunction function = TransferFunction.of(transfer);
            // Sample i decodes input i/4095, so both endpoints 0 and 1 are sampled exactly;
            // function -2 then marks the params as a table rather than as coefficients.
            double[] samples = new double[4096];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = Math.clamp(function.decode((double) i / (samples.length - 1)), 0, 1);
            }
            return new Curve(-2, samples);
        }

        /**
         * Applies the same rounding that curve() uses when encoding, so the returned ToneCurve
         * matches what the profile actually stores rather than the exact doubles.
         */
        ToneCurve toToneCurve() {
            if (function == -2) {
                int[] table = new int[params.length];
                for (int i = 0; i < table.length; i++) {
                    table[i] = (int) Math.round(params[i] * 65535.0);
                }
                return ToneCurve.tabulated(table);
            }
            if (function < 0) {
                // Gamma is snapped to 1/256 steps as in the one-entry curv: 2.2 gives round(563.2)
                // = 563, read back as 2.19921875.
                return ToneCurve.gamma(Math.round(params[0] * 0x100) / (double) 0x100);
            }
            double[] quantized = new double[params.length];
            for (int i = 0; i < params.length; i++) {
                // Each coefficient round-trips through s15Fixed16: 1/12.92 becomes round(5072.4) =
                // 5072, read back as 5072/65536 ≈ 0.077393.
                quantized[i] = s15(params[i]) / 65536.0;
            }
            return ToneCurve.parametric(function + 1, quantized);
        }
    }

    static byte[] rgb(String description, double[] red, double[] green, double[] blue, double[] white,
                      Curve curve) {
        // All three channels get the same curve, so the three encodings are equal and are
        // collapsed onto one stored copy below.
        return rgb(description, red, green, blue, white, curve, curve, curve);
    }

    /**
     * Builds an RGB display profile with per-channel tone curves. A curve that
     * encodes the same as an earlier channel's shares that channel's tag data.
     */
    static byte[] rgb(String description, double[] red, double[] green, double[] blue,
                      double[] white, Curve redCurve, Curve greenCurve, Curve blueCurve) {
        // The matrix comes back null for degenerate primaries; otherwise it is row-major with rows
        // X, Y, Z and columns R, G, B, so column k holds one primary's D50 XYZ.
        double[] matrix = ColorMath.rgbToD50(red, green, blue, white);
        if (matrix == null) {
            throw new IllegalArgumentException("degenerate primaries");
        }
        List<Tag> tags = new ArrayList<>();
        tags.add(new Tag("desc", text(description)));
        tags.add(new Tag("cprt", text("No copyright, use freely")));
        // The media white point is always written as D50; the encoded white is conveyed only by
        // the chad tag that addAdaptation may add.
        tags.add(new Tag("wtpt", xyz(ColorMath.d50())));
        addAdaptation(tags, white);
        tags.add(new Tag("rXYZ", xyz(new double[]{matrix[0], matrix[3], matrix[6]})));
        tags.add(new Tag("gXYZ", xyz(new double[]{matrix[1], matrix[4], matrix[7]})));
        tags.add(new Tag("bXYZ", xyz(new double[]{matrix[2], matrix[5], matrix[8]})));
        byte[] redTrc = curve(redCurve);
        byte[] greenTrc = curve(greenCurve);
        byte[] blueTrc = curve(blueCurve);
        // assemble shares tag data by reference, not content, so equal encodings are replaced with
        // the earlier array; for example, if blue equals red but green differs, blue reuses redTrc
        // and both table entries point at one offset.
        greenTrc = java.util.Arrays.equals(greenTrc, redTrc) ? redTrc : greenTrc;
        blueTrc = java.util.Arrays.equals(blueTrc, redTrc) ? redTrc
                : java.util.Arrays.equals(blueTrc, greenTrc) ? greenTrc : blueTrc;
        tags.add(new Tag("rTRC", redTrc));
        tags.add(new Tag("gTRC", greenTrc));
        tags.add(new Tag("bTRC", blueTrc));
        // 0x04300000 encodes version 4.3.0: major in the top byte, minor and bug-fix nibbles in
        // the next.
        return assemble("RGB ", 0x04300000, tags);
    }

    /**
     * Builds a PQ or HLG RGB display profile. The TRCs are shared 4096-entry
     * {@code curv} tables rendered through {@link Hdr#iccCurve}, and a
     * {@code cicp} tag carries the signalled primaries and transfer codes.
     */
    static byte[] hdr(String description, double[] red, double[] green, double[] blue, double[] white,
                      int primaries, TransferCharacteristics transfer) {
        double[] matrix = ColorMath.rgbToD50(red, green, blue, white);
        if (matrix == null) {
            throw new IllegalArgumentException("degenerate primaries");
        }
        List<Tag> tags = new ArrayList<>();
        tags.add(new Tag("desc", text(description)));
        tags.add(new Tag("cprt", text("No copyright, use freely")));
        tags.add(new Tag("wtpt", xyz(ColorMath.d50())));
        addAdaptation(tags, white);
        tags.add(new Tag("rXYZ", xyz(new double[]{matrix[0], matrix[3], matrix[6]})));
        tags.add(new Tag("gXYZ", xyz(new double[]{matrix[1], matrix[4], matrix[7]})));
        tags.add(new Tag("bXYZ", xyz(new double[]{matrix[2], matrix[5], matrix[8]})));
        // Any transfer other than PQ gets the HLG table; the same static array goes into all three
        // TRC tags, so one copy is stored.
        byte[] trc = transfer == TransferCharacteristics.PQ ? HdrCurves.PQ : HdrCurves.HLG;
        tags.add(new Tag("rTRC", trc));
        tags.add(new Tag("gTRC", trc));
        tags.add(new Tag("bTRC", trc));
        ByteArrayOutputStream cicp = new ByteArrayOutputStream();
        writeSignature(cicp, "cicp");
        writeInt(cicp, 0);
        // Each cicp code occupies one byte, taking the low 8 bits of the value written.
        cicp.write(primaries);
        cicp.write(transfer.code());
        // Matrix coefficients are identity for RGB and the signal is full range.
        cicp.write(0);
        cicp.write(1);
        tags.add(new Tag("cicp", cicp.toByteArray()));
        // Version 4.4.0, the release that introduced the cicp tag.
        return assemble("RGB ", 0x04400000, tags);
    }

    /**
     * Holder class: both tables are computed once, when hdr first touches HdrCurves, and are then
     * reused by every later call.
     */
    private static final class HdrCurves {
        static final byte[] PQ = table(TransferCharacteristics.PQ);
        static final byte[] HLG = table(TransferCharacteristics.HLG);
    }

    private static byte[] table(TransferCharacteristics transfer) {
        int count = 4096;
        // A curv header is 12 bytes (signature, reserved, count), followed by count 16-bit
        // entries, 8204 bytes in total here.
        ByteArrayOutputStream data = new ByteArrayOutputStream(12 + 2 * count);
        writeSignature(data, "curv");
        writeInt(data, 0);
        writeInt(data, count);
        for (int i = 0; i < count; i++) {
            // Entry i samples input i/4095 and scales the curve value to 0..65535; the two writes
            // emit the high byte, then the low byte.
            int value = (int) Math.round(Hdr.iccCurve(transfer, (double) i / (count - 1)) * 65535.0);
            data.write(value >>> 8);
            data.write(value);
        }
        return data.toByteArray();
    }

    /**
     * Builds a grayscale display profile with a single {@code kTRC}; a white
     * other than D50 is carried by a {@code chad} tag.
     */
    static byte[] gray(String description, double[] white, Curve curve) {
        List<Tag> tags = new ArrayList<>();
        tags.add(new Tag("desc", text(description)));
        tags.add(new Tag("cprt", text("No copyright, use freely")));
        tags.add(new Tag("wtpt", xyz(ColorMath.d50())));
        addAdaptation(tags, white);
        tags.add(new Tag("kTRC", curve(curve)));
        // The PCS is XYZ and no colorant matrix is written; the single kTRC maps gray to
        // luminance.
        return assemble("GRAY", 0x04300000, tags);
    }

    // Adds a Bradford chad matrix from the encoded white to D50, unless it is
    // the identity or cannot be computed.
    private static void addAdaptation(List<Tag> tags, double[] white) {
        // white holds chromaticity x and y, which are lifted to XYZ before the Bradford matrix
        // toward D50 is computed.
        double[] adaptation = ColorMath.bradford(ColorMath.xyToXyz(white[0], white[1]), ColorMath.d50());
        if (adaptation != null && !ColorMath.isIdentity(adaptation)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            writeSignature(data, "sf32");
            writeInt(data, 0);
            // sf32 is an s15Fixed16 array, so each matrix element becomes one 4-byte fixed-point
            // value in the matrix's order.
            for (double value : adaptation) {
                writeInt(data, s15(value));
            }
            tags.add(new Tag("chad", data.toByteArray()));
        }
    }

    /**
     * Builds an abstract-class profile whose only transform is an A2B0 identity
     * {@code mAB} with linear B curves.
     */
    static byte[] identity(String description, String space) {
        Curve[] identity = identityCurves(3);
        List<Tag> tags = new ArrayList<>();
        tags.add(new Tag("desc", text(description)));
        tags.add(new Tag("cprt", text("No copyright, use freely")));
        tags.add(new Tag("wtpt", xyz(ColorMath.d50())));
        tags.add(new Tag("A2B0", lutAtoB(3, 3, identity, null, null, null)));
        // The abstract class uses the given space as both the data and the connection space, with
        // intent 0.
        return assemble("abst", space, space, 0x04400000, 0, tags);
    }

    private static Curve[] identityCurves(int channels) {
        Curve[] curves = new Curve[channels];
        // Arrays.fill puts one gamma 1.0 instance, a linear curve, in every slot.
        java.util.Arrays.fill(curves, Curve.gamma(1.0));
        return curves;
    }

    /**
     * Minimal {@code mAB} A-to-B encoding: B curves, no matrix or M curves, and
     * a CLUT with A curves only when a grid is supplied.
     */
    private static byte[] lutAtoB(int inputs, int outputs,
                                  Curve[] b, int[] grid, int[] table, Curve[] a) {
        // The mAB header is the signature, a reserved word, the input and output counts, two
        // padding bytes, then five offsets (B, matrix, M, CLUT, A), which makes 32 bytes; B curves
        // therefore start at 32, and an offset of 0 marks an absent element.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeSignature(data, "mAB ");
        writeInt(data, 0);
        data.write(inputs);
        data.write(outputs);
        data.write(0);
        data.write(0);
        int bOffset = 32;
        byte[] bCurves = curveSet(b);
        int clutOffset = 0;
        byte[] clut = null;
        int aOffset = 0;
        byte[] aCurves = null;
        if (grid != null) {
            // With a grid, the CLUT directly follows the B curves; for three gamma B curves of 16
            // bytes each it starts at 32 + 48 = 80, and the A curves follow it.
            clutOffset = bOffset + bCurves.length;
            clut = clut(grid, table);
            aOffset = clutOffset + clut.length;
            aCurves = curveSet(a);
        }
        writeInt(data, bOffset);
        writeInt(data, 0);
        writeInt(data, 0);
        writeInt(data, clutOffset);
        writeInt(data, aOffset);
        data.writeBytes(bCurves);
        if (clut != null) {
            data.writeBytes(clut);
            data.writeBytes(aCurves);
        }
        return data.toByteArray();
    }

    private static byte[] curveSet(Curve[] curves) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Curve curve : curves) {
            byte[] encoded = curve(curve);
            data.writeBytes(encoded);
            // Each curve is zero-padded to a 4-byte boundary so that the next one starts aligned;
            // a 14-byte one-entry curv gains 2 bytes.
            for (int p = encoded.length; p < align(encoded.length); p++) {
                data.write(0);
            }
        }
        return data.toByteArray();
    }

    private static byte[] clut(int[] grid, int[] table) {
        // Precision byte 2: 16-bit table entries.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Sixteen grid-point bytes, one per input dimension, with unused dimensions zero.
        for (int i = 0; i < 16; i++) {
            data.write(i < grid.length ? grid[i] : 0);
        }
        data.write(2);
        data.write(0);
        data.write(0);
        data.write(0);
        for (int sample : table) {
            writeShort(data, sample);
        }
        // An odd count of 16-bit entries leaves the CLUT 2 bytes short of a 4-byte boundary, so
        // one zero entry fills it before the A curves.
        if ((table.length & 1) != 0) {
            writeShort(data, 0);
        }
        return data.toByteArray();
    }

    // Writes the profile ID: the MD5 of the profile with the flags, rendering
    // intent and profile ID fields zeroed.
    private static void identify(byte[] bytes) {
        // The hash is taken over a zeroed copy so that the returned array keeps its flag and
        // intent values; the ID bytes 84 to 99 are written afterwards.
        byte[] copy = bytes.clone();
        Arrays.fill(copy, 44, 48, (byte) 0);
        Arrays.fill(copy, 64, 68, (byte) 0);
        Arrays.fill(copy, 84, 100, (byte) 0);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(copy);
            System.arraycopy(md5, 0, bytes, 84, 16);
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError("MD5 is a required JDK algorithm", exception);
        }
    }

    /**
     * data's identity matters: assemble stores two tags once when their arrays are the same
     * instance.
     */
    private record Tag(String signature, byte[] data) {
    }

    private static byte[] assemble(String colorSpace, int version, List<Tag> tags) {
        // Display profiles use the mntr class, the XYZ connection space and intent 0.
        return assemble("mntr", colorSpace, "XYZ ", version, 0, tags);
    }

    private static byte[] assemble(String deviceClass, String colorSpace, String pcs,
                                   int version, int intent, List<Tag> tags) {
        // 128-byte header, a 4-byte tag count, then 12 bytes per entry (signature, offset, size);
        // 10 tags give 128 + 4 + 120 = 252.
        int tableEnd = 128 + 4 + 12 * tags.size();
        int[] offsets = new int[tags.size()];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int cursor = align(tableEnd);
        for (int i = 0; i < tags.size(); i++) {
            int shared = -1;
            for (int j = 0; j < i; j++) {
                // A later tag whose array is the same instance as an earlier one reuses that
                // offset and adds nothing to the body; its table entry still records the full
                // length.
                if (tags.get(j).data() == tags.get(i).data()) {
                    shared = j;
                    break;
                }
            }
            if (shared >= 0) {
                offsets[i] = offsets[shared];
                continue;
            }
            offsets[i] = cursor;
            body.writeBytes(tags.get(i).data());
            // The table records the unpadded length, but the cursor advances by the padded one, so
            // every tag starts on a 4-byte boundary.
            int padded = align(tags.get(i).data().length);
            for (int p = tags.get(i).data().length; p < padded; p++) {
                body.write(0);
            }
            cursor += padded;
        }
        // The cursor ends after the last tag's padding, so the declared size is a multiple of 4
        // and counts that padding.
        int size = cursor;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        writeInt(out, size);
        writeInt(out, 0);
        writeInt(out, version);
        writeSignature(out, deviceClass);
        writeSignature(out, colorSpace);
        writeSignature(out, pcs);
        // Zero date and time fill bytes 24 to 35, placing acsp at byte 36.
        out.writeBytes(new byte[12]);
        writeSignature(out, "acsp");
        // Platform, flags, manufacturer, model and attributes (bytes 40 to 63) are all zero.
        out.writeBytes(new byte[24]);
        writeInt(out, intent);
        // The D50 illuminant in s15Fixed16: 0.9642 × 65536 rounds to 63190 (0xF6D6), and 0.8249
        // gives 54061 (0xD32D).
        writeInt(out, s15(0.9642));
        writeInt(out, s15(1.0));
        writeInt(out, s15(0.8249));
        // Creator, the profile ID that identify fills later, and the reserved tail cover bytes 80
        // to 127.
        out.writeBytes(new byte[48]);
        writeInt(out, tags.size());
        for (int i = 0; i < tags.size(); i++) {
            writeSignature(out, tags.get(i).signature());
            writeInt(out, offsets[i]);
            writeInt(out, tags.get(i).data().length);
        }
        for (int p = tableEnd; p < align(tableEnd); p++) {
            out.write(0);
        }
        out.writeBytes(body.toByteArray());
        byte[] bytes = out.toByteArray();
        identify(bytes);
        return bytes;
    }

    private static int align(int length) {
        // Rounds up to a multiple of 4: 14 gives 17 & ~3 = 16, and 16 stays 16.
        return (length + 3) & ~3;
    }

    private static byte[] text(String text) {
        // UTF_16BE encodes without a byte-order mark, which matches the single big-endian mluc
        // record.
        byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeSignature(data, "mluc");
        writeInt(data, 0);
        writeInt(data, 1);
        // One record of 12 bytes (language, country, length, offset); the string starts at 28 = 16
        // header bytes + 12 record bytes, so "sRGB" makes a 36-byte tag.
        writeInt(data, 12);
        data.write('e');
        data.write('n');
        data.write('U');
        data.write('S');
        writeInt(data, utf16.length);
        writeInt(data, 28);
        data.writeBytes(utf16);
        return data.toByteArray();
    }

    private static byte[] xyz(double[] xyz) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeSignature(data, "XYZ ");
        writeInt(data, 0);
        // Each component becomes s15Fixed16, so a three-value XYZ tag is 8 + 12 = 20 bytes.
        for (double value : xyz) {
            writeInt(data, s15(value));
        }
        return data.toByteArray();
    }

    private static byte[] curve(Curve curve) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Tabulated samples are scaled to 0..65535 and written high byte first, as in table().
        if (curve.function() == -2) {
            writeSignature(data, "curv");
            writeInt(data, 0);
            writeInt(data, curve.params().length);
            for (double sample : curve.params()) {
                int value = (int) Math.round(sample * 65535.0);
                data.write(value >>> 8);
                data.write(value);
            }
            return data.toByteArray();
        }
        if (curve.function() < 0) {
            writeSignature(data, "curv");
            writeInt(data, 0);
            // A one-entry curv is read as a plain gamma in u8Fixed8 form: 2.2 gives 563, written
            // as 0x02 0x33.
            writeInt(data, 1);
            int gamma = (int) Math.round(curve.params()[0] * 256.0);
            data.write(gamma >>> 8);
            data.write(gamma);
            return data.toByteArray();
        }
        writeSignature(data, "para");
        writeInt(data, 0);
        // The para function type is a 16-bit field followed by 2 reserved bytes; the sRGB curve
        // then takes 12 + 5 × 4 = 32 bytes.
        data.write(0);
        data.write(curve.function());
        data.write(0);
        data.write(0);
        for (double value : curve.params()) {
            writeInt(data, s15(value));
        }
        return data.toByteArray();
    }

    static int s15(double value) {
        // s15Fixed16 scales by 65536 and rounds: 1.0 gives 0x00010000, and -0.5 gives -32768,
        // written as 0xFFFF8000.
        return (int) Math.round(value * 65536.0);
    }

    private static void writeSignature(ByteArrayOutputStream out, String signature) {
        // ICC signatures are four bytes, which is why the literals here carry trailing spaces,
        // such as "mAB " and "XYZ ".
        out.writeBytes(signature.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so these four writes emit the int
        // big-endian.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // Emits the low 16 bits of value big-endian; higher bits are dropped.
        out.write(value >>> 8);
        out.write(value);
    }
}
