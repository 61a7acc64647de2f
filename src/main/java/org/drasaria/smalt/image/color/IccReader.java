package org.drasaria.smalt.image.color;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.drasaria.smalt.MediaException;

/**
 * A reader for an ICC profile: its header and its tag table, with the tags decoded on demand.
 *
 * <p>Tag data is decoded lazily and cached. Lookup tables are cached too, but every request
 * returns a fresh copy of the cached pipeline. All decoding works over the whole byte array
 * with offsets, without copying per-tag data.</p>
 */
final class IccReader {

    private final byte[] data;
    private final int size;

    final int version;
    final int deviceClass;
    final int colorSpace;
    final int pcs;
    final int intent;

    private final Map<Integer, int[]> tags;
    private final Map<Integer, Object> cache = new ConcurrentHashMap<>();
    // Decoded curves by tag data, shared between tags that hold the same bytes.
    private final Map<ByteBuffer, ToneCurve> curves = new ConcurrentHashMap<>();

    IccReader(byte[] data) {
        this.data = data;
        if (data.length < 132) {
            throw new MediaException.Malformed(
                    "ICC profile of " + data.length + " bytes is shorter than its header");
        }
        if (u32(36) != signature("acsp")) {
            throw new MediaException.Malformed("not an ICC profile: missing 'acsp' signature");
        }
        long declared = u32(0) & 0xFFFFFFFFL;
        this.size = (int) Math.min(declared, data.length);
        if (size < 132) {
            throw new MediaException.Malformed(
                    "ICC profile declares " + declared + " bytes, shorter than its header");
        }

        this.version = u32(8);
        this.deviceClass = u32(12);
        this.colorSpace = u32(16);
        this.pcs = u32(20);
        this.intent = u32(64);

        if (channels(colorSpace) == 0) {
            throw new MediaException.Malformed(
                    "ICC profile with unknown color space " + name(colorSpace));
        }
        if (pcs != signature("XYZ ") && pcs != signature("Lab ")
                && deviceClass != signature("link")) {
            throw new MediaException.Malformed("ICC profile with unknown connection space " + name(pcs));
        }

        long count = u32(128) & 0xFFFFFFFFL;
        if (count > 1024 || 132 + count * 12 > size) {
            throw new MediaException.Malformed(
                    "ICC profile tag table of " + count + " entries does not fit");
        }
        this.tags = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int entry = 132 + i * 12;
            int tag = u32(entry);
            long offset = u32(entry + 4) & 0xFFFFFFFFL;
            long length = u32(entry + 8) & 0xFFFFFFFFL;
            if (offset + length > size || length < 8) {
                continue;
            }
            tags.putIfAbsent(tag, new int[] {(int) offset, (int) length});
        }
    }

    /** Whether the profile is of version 4 or later. */
    boolean isVersion4() {
        return (version & 0xFFFFFFFFL) >= 0x04000000L;
    }

    /** Whether the tag is declared in the table. */
    boolean has(int tag) {
        return tags.containsKey(tag);
    }

    /** Whether every given tag is declared in the table. */
    boolean hasAll(String... signatures) {
        for (String signature : signatures) {
            if (!has(signature(signature))) {
                return false;
            }
        }
        return true;
    }

    /** The signature of the tag data (0 when the tag is not declared). */
    int typeOf(int tag) {
        int[] entry = tags.get(tag);
        return entry == null ? 0 : u32(entry[0]);
    }

    /** An XYZ tag (rewritable copy), or null when absent. */
    double[] xyz(int tag) {
        int[] entry = tags.get(tag);
        if (entry == null) {
            return null;
        }
        return ((double[]) cache.computeIfAbsent(tag, key -> {
            int at = entry[0];
            expectType(at, "XYZ ", tag);
            require(entry[1] >= 20, tag);
            return new double[] {s15Fixed16(at + 8), s15Fixed16(at + 12), s15Fixed16(at + 16)};
        })).clone();
    }

    /**
     * A 'curv' / 'para' tone curve, or null when absent.
     *
     * <p>Curves are shared between tags that encode the same data.</p>
     */
    ToneCurve curve(int tag) {
        int[] entry = tags.get(tag);
        if (entry == null) {
            return null;
        }
        if (entry[0] >= 0 && entry[1] >= 0 && (long) entry[0] + entry[1] <= data.length) {
            return curves.computeIfAbsent(
                    ByteBuffer.wrap(data, entry[0], entry[1]).asReadOnlyBuffer(),
                    key -> decodeCurve(tag, entry));
        }
        return (ToneCurve) cache.computeIfAbsent(tag, key -> decodeCurve(tag, entry));
    }

    private ToneCurve decodeCurve(int tag, int[] entry) {
        ReadCurve curve = readCurve(entry[0], entry[0] + entry[1]);
        if (curve == null) {
            throw new MediaException.Malformed("ICC tag " + name(tag) + " is not a curve");
        }
        return curve.curve;
    }

    /** The video CICP signal description {primaries, transfer, matrix, fullRange} from the cicp tag, or null. */
    int[] cicp() {
        int[] entry = tags.get(signature("cicp"));
        if (entry == null || entry[1] < 12 || u32(entry[0]) != signature("cicp")) {
            return null;
        }
        int at = entry[0] + 8;
        if (entry[1] >= 16 && u32(at) == 0) {
            at += 4; // skips four zero bytes in front of the fields
        }
        return new int[] {u8(at), u8(at + 1), u8(at + 2), u8(at + 3)};
    }

    /** The text of an 'mluc' / 'desc' / 'text' tag. */
    Optional<String> text(int tag) {
        int[] entry = tags.get(tag);
        if (entry == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(readText(entry[0], entry[1]));
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * A lookup table ('mft1', 'mft2', 'mAB ', 'mBA ' or 'mpet'); null when absent.
     *
     * <p>The decoded table is cached; the returned copy is safe to run in place.</p>
     */
    Pipeline lut(int tag) {
        int[] entry = tags.get(tag);
        if (entry == null) {
            return null;
        }
        Pipeline cached = (Pipeline) cache.computeIfAbsent(tag,
                key -> readLut(tag, entry[0], entry[1]));
        return cached.copy(cached.inputs(), cached.outputs());
    }

    private Pipeline readLut(int tag, int at, int length) {
        int end = at + length;
        int type = u32(at);
        try {
            if (type == signature("mft1")) {
                return readLut8(at, end);
            }
            if (type == signature("mft2")) {
                return readLut16(at, end);
            }
            if (type == signature("mAB ")) {
                return readLutAtoB(at, end, true);
            }
            if (type == signature("mBA ")) {
                return readLutAtoB(at, end, false);
            }
            if (type == signature("mpet")) {
                return readMultiProcess(at, end);
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException | ArithmeticException exception) {
            throw new MediaException.Malformed("ICC tag " + name(tag) + " is truncated or invalid", exception);
        }
        throw new MediaException.Unsupported("icc",
                "ICC lookup table type " + name(type) + " in tag " + name(tag));
    }

    private Pipeline readMultiProcess(int at, int end) {
        checkRange(at, 16, end);
        int inputs = u16(at + 8);
        int outputs = u16(at + 10);
        checkElementChannels(inputs, outputs);
        long count = u32(at + 12) & 0xFFFFFFFFL;
        if (count > (end - (at + 16)) / 8) {
            throw new IllegalArgumentException("element table does not fit");
        }
        Pipeline pipeline = new Pipeline(inputs, outputs);
        for (int i = 0; i < count; i++) {
            int element = position(at, at + 16 + i * 8, end);
            int type = u32(element);
            if (type == signature("cvst")) {
                pipeline.append(readCurveSetElement(element, end));
            } else if (type == signature("matf")) {
                pipeline.append(readMatrixElement(element, end));
            } else if (type == signature("clut")) {
                pipeline.append(readClutElement(element, end));
            } else if (type != signature("bACS") && type != signature("eACS")) {
                throw new MediaException.Unsupported("icc",
                        "ICC multiProcessElement type " + name(type));
            }
        }
        // The channels must chain through the elements and match those of the tag.
        List<Stage> stages = pipeline.stages();
        if (!stages.isEmpty()) {
            int channels = stages.getFirst().inputs;
            for (Stage stage : stages) {
                if (stage.inputs != channels) {
                    throw new IllegalArgumentException("elements with inconsistent channels");
                }
                channels = stage.outputs;
            }
            if (stages.getFirst().inputs != inputs || channels != outputs) {
                throw new IllegalArgumentException("elements do not match the tag channels");
            }
        }
        return pipeline;
    }

    private int position(int base, int entry, int end) {
        checkRange(entry, 8, end);
        long offset = u32(entry) & 0xFFFFFFFFL;
        if (base + offset + 8 > end) {
            throw new IllegalArgumentException("element outside the tag");
        }
        return (int) (base + offset);
    }

    private static void checkElementChannels(int inputs, int outputs) {
        if (inputs == 0 || inputs > 15 || outputs == 0 || outputs > 15) {
            throw new IllegalArgumentException("invalid channel count");
        }
    }

    private Stage readCurveSetElement(int at, int end) {
        checkRange(at, 12, end);
        int inputs = u16(at + 8);
        int outputs = u16(at + 10);
        checkElementChannels(inputs, outputs);
        if (inputs != outputs) {
            throw new IllegalArgumentException("curve set with different input and output channels");
        }
        ToneCurve[] curves = new ToneCurve[inputs];
        for (int c = 0; c < inputs; c++) {
            curves[c] = readSegmentedCurve(position(at, at + 12 + c * 8, end), end);
        }
        return new Stage.Curves(curves);
    }

    private ToneCurve readSegmentedCurve(int at, int end) {
        checkRange(at, 12, end);
        if (u32(at) != signature("curf")) {
            throw new IllegalArgumentException("curve set element is not a segmented curve");
        }
        int count = u16(at + 8);
        if (count == 0) {
            throw new IllegalArgumentException("segmented curve without segments");
        }
        checkRange(at + 12, (count - 1) * 4, end);
        // The outer breaks are not stored; they stand at -1e22 and +1e22.
        ToneCurve.Segment[] segments = new ToneCurve.Segment[count];
        float[] breaks = new float[count + 1];
        breaks[0] = -1e22f;
        breaks[count] = 1e22f;
        for (int i = 1; i < count; i++) {
            breaks[i] = float32(at + 12 + (i - 1) * 4);
        }
        int cursor = at + 12 + (count - 1) * 4;
        for (int i = 0; i < count; i++) {
            checkRange(cursor, 12, end);
            int type = u32(cursor);
            if (type == signature("parf")) {
                int function = u16(cursor + 8);
                if (function > 2) {
                    throw new IllegalArgumentException("unknown segment formula " + function);
                }
                double[] parameters = new double[ToneCurve.SEGMENT_PARAMETERS[function]];
                checkRange(cursor + 12, parameters.length * 4, end);
                for (int j = 0; j < parameters.length; j++) {
                    parameters[j] = float32(cursor + 12 + j * 4);
                }
                segments[i] = new ToneCurve.Segment(breaks[i], breaks[i + 1], function + 6, parameters, null);
                cursor += 12 + parameters.length * 4;
            } else if (type == signature("samf")) {
                long samples = u32(cursor + 8) & 0xFFFFFFFFL;
                if (samples > (end - (cursor + 12)) / 4) {
                    throw new IllegalArgumentException("sampled segment does not fit");
                }
                float[] points = new float[(int) samples + 1]; // position 0 is not read from the data
                for (int j = 1; j < points.length; j++) {
                    points[j] = float32(cursor + 12 + (j - 1) * 4);
                }
                segments[i] = new ToneCurve.Segment(breaks[i], breaks[i + 1], 0, null, points);
                cursor += 12 + (int) samples * 4;
            } else {
                throw new IllegalArgumentException("unknown curve segment " + name(type));
            }
        }
        return ToneCurve.segmented(segments);
    }

    private Stage readMatrixElement(int at, int end) {
        checkRange(at, 12, end);
        int inputs = u16(at + 8);
        int outputs = u16(at + 10);
        checkElementChannels(inputs, outputs);
        int size = inputs * outputs;
        checkRange(at + 12, (size + outputs) * 4, end);
        double[] coefficients = new double[size];
        for (int i = 0; i < size; i++) {
            coefficients[i] = float32(at + 12 + i * 4);
        }
        double[] offset = new double[outputs];
        for (int i = 0; i < outputs; i++) {
            offset[i] = float32(at + 12 + (size + i) * 4);
        }
        return new Stage.Matrix(inputs, outputs, coefficients, offset, Stage.Role.PLAIN);
    }

    private Stage readClutElement(int at, int end) {
        checkRange(at, 28, end);
        int inputs = u16(at + 8);
        int outputs = u16(at + 10);
        checkElementChannels(inputs, outputs);
        int[] grid = new int[inputs];
        long samples = outputs;
        for (int i = 0; i < inputs; i++) {
            int points = u8(at + 12 + i);
            if (points < 2) {
                throw new IllegalArgumentException("invalid grid points " + points);
            }
            grid[i] = points;
            samples *= points;
            if (samples > 33554432L) {
                throw new IllegalArgumentException("lookup table too large");
            }
        }
        checkRange(at + 28, (int) samples * 4, end);
        float[] table = new float[(int) samples];
        for (int i = 0; i < table.length; i++) {
            table[i] = float32(at + 28 + i * 4);
        }
        return new Stage.FloatClut(grid, outputs, table);
    }

    /**
     * The 'ncl2' named colors tag.
     *
     * <p>Each color is a root name with PCS values and (when the profile has them) device values;
     * the full names are the prefix, the root and the suffix concatenated.</p>
     */
    record NamedColors(String prefix, String suffix, String[] roots,
                       int[] pcs, int devices, int[] device) {
    }

    /** The 'clrt' colorant table of a DeviceLink profile (names with PCS values). */
    record Colorants(String[] names, int[] pcs) {
        int count() {
            return names.length;
        }
    }

    /**
     * The 'clrt' colorant table of a DeviceLink profile; null when absent.
     *
     * <p>The values are 16-bit PCS values.</p>
     */
    Colorants colorants(int tag) {
        int[] entry = tags.get(tag);
        if (entry == null) {
            return null;
        }
        return (Colorants) cache.computeIfAbsent(tag, key -> {
            int at = entry[0];
            int end = at + entry[1];
            try {
                checkRange(at, 12, end);
                expectType(at, "clrt", tag);
                long count = u32(at + 8) & 0xFFFFFFFFL;
                if (count > 15) {
                    throw new MediaException.Malformed(
                            "ICC tag " + name(tag) + " lists " + count + " colorants");
                }
                checkRange(at + 12, (int) count * 38, end);
                String[] names = new String[(int) count];
                int[] pcs = new int[(int) count * 3];
                int cursor = at + 12;
                for (int i = 0; i < count; i++) {
                    names[i] = string(cursor, 32);
                    for (int c = 0; c < 3; c++) {
                        pcs[i * 3 + c] = u16(cursor + 32 + c * 2);
                    }
                    cursor += 38;
                }
                return new Colorants(names, pcs);
            } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
                throw new MediaException.Malformed(
                        "ICC tag " + name(tag) + " is truncated or invalid", exception);
            }
        });
    }

    /** The 'ncl2' named colors tag, or null when absent. */
    NamedColors namedColors() {
        int tag = signature("ncl2");
        int[] entry = tags.get(tag);
        if (entry == null) {
            return null;
        }
        return (NamedColors) cache.computeIfAbsent(tag, key -> {
            int at = entry[0];
            int end = at + entry[1];
            expectType(at, "ncl2", tag);
            try {
                checkRange(at, 84, end);
                long count = u32(at + 12) & 0xFFFFFFFFL;
                long devices = u32(at + 16) & 0xFFFFFFFFL;
                if (devices > 15) {
                    throw new MediaException.Malformed(
                            "ICC named colors with " + devices + " device coordinates");
                }
                int record = 32 + 2 * 3 + 2 * (int) devices;
                if (count > (end - (at + 84)) / record) {
                    throw new MediaException.Malformed(
                            "ICC tag ncl2 of " + count + " colors is truncated");
                }
                String prefix = string(at + 20, 31);
                String suffix = string(at + 52, 31);
                String[] roots = new String[(int) count];
                int[] pcs = new int[(int) count * 3];
                int[] device = new int[(int) (count * devices)];
                int cursor = at + 84;
                for (int i = 0; i < count; i++) {
                    roots[i] = string(cursor, 32);
                    for (int c = 0; c < 3; c++) {
                        pcs[i * 3 + c] = u16(cursor + 32 + c * 2);
                    }
                    for (int c = 0; c < devices; c++) {
                        device[(int) (i * devices + c)] = u16(cursor + 32 + 6 + c * 2);
                    }
                    cursor += record;
                }
                return new NamedColors(prefix, suffix, roots, pcs, (int) devices, device);
            } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
                throw new MediaException.Malformed("ICC tag ncl2 is truncated or invalid", exception);
            }
        });
    }

    /** A zero-terminated Latin-1 string field at the offset, up to the given length. */
    private String string(int at, int length) {
        int count = 0;
        while (count < length && data[at + count] != 0) {
            count++;
        }
        return new String(data, at, count, StandardCharsets.ISO_8859_1);
    }

    private float float32(int at) {
        float value = Float.intBitsToFloat(u32(at));
        if (value > 1e20 || value < -1e20
                || (value != 0.0f && Math.getExponent(value) < -126) || Float.isNaN(value)) {
            throw new IllegalArgumentException("invalid float32Number " + value);
        }
        return value;
    }

    private Pipeline readLut8(int at, int end) {
        int inputs = u8(at + 8);
        int outputs = u8(at + 9);
        int points = u8(at + 10);
        checkLutShape(inputs, outputs, points);
        Pipeline pipeline = new Pipeline(inputs, outputs);
        double[] matrix = readMatrix(at + 12);
        if (inputs == 3 && !ColorMath.isIdentity(matrix)) {
            pipeline.append(new Stage.Matrix(matrix, null));
        }
        int cursor = at + 48;
        cursor = readTables8(pipeline, cursor, inputs, end);
        long samples = clutSamples(points, inputs, outputs);
        if (samples > 0) {
            checkRange(cursor, (int) samples, end);
            int[] table = new int[(int) samples];
            for (int i = 0; i < samples; i++) {
                int v = data[cursor + i] & 0xFF;
                table[i] = (v << 8) | v; // 8-bit values stretched to 16 bits
            }
            cursor += (int) samples;
            pipeline.append(new Stage.Clut(uniformGrid(inputs, points), outputs, table, false,
                    Stage.Role.PLAIN));
        }
        readTables8(pipeline, cursor, outputs, end);
        return pipeline;
    }

    private Pipeline readLut16(int at, int end) {
        int inputs = u8(at + 8);
        int outputs = u8(at + 9);
        int points = u8(at + 10);
        checkLutShape(inputs, outputs, points);
        Pipeline pipeline = new Pipeline(inputs, outputs);
        double[] matrix = readMatrix(at + 12);
        if (inputs == 3 && !ColorMath.isIdentity(matrix)) {
            pipeline.append(new Stage.Matrix(matrix, null));
        }
        int inputEntries = u16(at + 48);
        int outputEntries = u16(at + 50);
        if (inputEntries > 0x7FFF || outputEntries > 0x7FFF) {
            throw new IllegalArgumentException("table too large");
        }
        int cursor = at + 52;
        cursor = readTables16(pipeline, cursor, inputs, inputEntries, end);
        long samples = clutSamples(points, inputs, outputs);
        if (samples > 0) {
            checkRange(cursor, (int) samples * 2, end);
            int[] table = new int[(int) samples];
            for (int i = 0; i < samples; i++) {
                table[i] = u16(cursor + i * 2);
            }
            cursor += (int) samples * 2;
            pipeline.append(new Stage.Clut(uniformGrid(inputs, points), outputs, table, false,
                    Stage.Role.PLAIN));
        }
        readTables16(pipeline, cursor, outputs, outputEntries, end);
        return pipeline;
    }

    private Pipeline readLutAtoB(int at, int end, boolean forward) {
        int inputs = u8(at + 8);
        int outputs = u8(at + 9);
        if (inputs == 0 || inputs > 15 || outputs == 0 || outputs > 15) {
            throw new IllegalArgumentException("invalid channel count");
        }
        int offsetB = offset(at, 12, end);
        int offsetMatrix = offset(at, 16, end);
        int offsetM = offset(at, 20, end);
        int offsetClut = offset(at, 24, end);
        int offsetA = offset(at, 28, end);

        Pipeline pipeline = new Pipeline(inputs, outputs);
        if (forward) {
            if (offsetA != 0) {
                pipeline.append(readCurveSet(at + offsetA, inputs, end));
            }
            if (offsetClut != 0) {
                pipeline.append(readClut(at + offsetClut, inputs, outputs, end));
            }
            if (offsetM != 0) {
                pipeline.append(readCurveSet(at + offsetM, outputs, end));
            }
            if (offsetMatrix != 0) {
                pipeline.append(readOffsetMatrix(at + offsetMatrix, end));
            }
            if (offsetB != 0) {
                pipeline.append(readCurveSet(at + offsetB, outputs, end));
            }
        } else {
            if (offsetB != 0) {
                pipeline.append(readCurveSet(at + offsetB, inputs, end));
            }
            if (offsetMatrix != 0) {
                pipeline.append(readOffsetMatrix(at + offsetMatrix, end));
            }
            if (offsetM != 0) {
                pipeline.append(readCurveSet(at + offsetM, inputs, end));
            }
            if (offsetClut != 0) {
                pipeline.append(readClut(at + offsetClut, inputs, outputs, end));
            }
            if (offsetA != 0) {
                pipeline.append(readCurveSet(at + offsetA, outputs, end));
            }
        }
        if (pipeline.stages().isEmpty()) {
            throw new IllegalArgumentException("lookup table without elements");
        }
        return pipeline;
    }

    /** A stored element offset, checked to lie inside the tag (0 for an absent element). */
    private int offset(int at, int field, int end) {
        long value = u32(at + field) & 0xFFFFFFFFL;
        if (value != 0 && at + value >= end) {
            throw new IllegalArgumentException("element offset outside the tag");
        }
        return (int) value;
    }

    private Stage readOffsetMatrix(int at, int end) {
        checkRange(at, 48, end);
        double[] matrix = readMatrix(at);
        double[] offset = {s15Fixed16(at + 36), s15Fixed16(at + 40), s15Fixed16(at + 44)};
        return new Stage.Matrix(matrix, offset);
    }

    private double[] readMatrix(int at) {
        double[] m = new double[9];
        for (int i = 0; i < 9; i++) {
            m[i] = s15Fixed16(at + i * 4);
        }
        return m;
    }

    private Stage readClut(int at, int inputs, int outputs, int end) {
        checkRange(at, 20, end);
        int[] grid = new int[inputs];
        long samples = outputs;
        for (int i = 0; i < 16; i++) {
            int points = u8(at + i);
            if (points == 1) {
                throw new IllegalArgumentException("one grid point");
            }
            if (i < inputs) {
                if (points < 2) {
                    throw new IllegalArgumentException("missing grid points");
                }
                grid[i] = points;
                samples *= points;
                if (samples > 33554432L) {
                    throw new IllegalArgumentException("lookup table too large");
                }
            }
        }
        int precision = u8(at + 16);
        int cursor = at + 20;
        if (precision != 1 && precision != 2) {
            throw new IllegalArgumentException("unknown table precision " + precision);
        }
        checkRange(cursor, (int) samples * precision, end);
        int[] table = new int[(int) samples];
        if (precision == 1) {
            for (int i = 0; i < samples; i++) {
                int v = data[cursor + i] & 0xFF;
                table[i] = (v << 8) | v;
            }
        } else {
            for (int i = 0; i < samples; i++) {
                table[i] = u16(cursor + i * 2);
            }
        }
        return new Stage.Clut(grid, outputs, table, false, Stage.Role.PLAIN);
    }

    // The curves follow one another at 4-byte aligned offsets.
    private Stage readCurveSet(int at, int channels, int end) {
        ToneCurve[] curves = new ToneCurve[channels];
        int cursor = at;
        for (int i = 0; i < channels; i++) {
            ReadCurve read = readCurve(cursor, end);
            if (read == null) {
                throw new IllegalArgumentException("embedded element is not a curve");
            }
            curves[i] = read.curve;
            cursor = (read.end + 3) & ~3;
        }
        return new Stage.Curves(curves);
    }

    private int readTables8(Pipeline pipeline, int at, int channels, int end) {
        checkRange(at, channels * 256, end);
        ToneCurve[] curves = new ToneCurve[channels];
        for (int c = 0; c < channels; c++) {
            int[] samples = new int[256];
            for (int i = 0; i < 256; i++) {
                int v = data[at + c * 256 + i] & 0xFF;
                samples[i] = (v << 8) | v;
            }
            curves[c] = ToneCurve.tabulated(samples);
        }
        pipeline.append(new Stage.Curves(curves));
        return at + channels * 256;
    }

    private int readTables16(Pipeline pipeline, int at, int channels, int entries, int end) {
        if (entries == 0) {
            return at; // no tables
        }
        if (entries < 2) {
            throw new IllegalArgumentException("table of one entry");
        }
        checkRange(at, channels * entries * 2, end);
        ToneCurve[] curves = new ToneCurve[channels];
        for (int c = 0; c < channels; c++) {
            int[] samples = new int[entries];
            for (int i = 0; i < entries; i++) {
                samples[i] = u16(at + (c * entries + i) * 2);
            }
            curves[c] = ToneCurve.tabulated(samples);
        }
        pipeline.append(new Stage.Curves(curves));
        return at + channels * entries * 2;
    }

    private static void checkLutShape(int inputs, int outputs, int points) {
        if (inputs == 0 || inputs > 15 || outputs == 0 || outputs > 15 || points == 1) {
            throw new IllegalArgumentException("invalid lookup table shape");
        }
    }

    /** The sample count of a uniform grid; 0 when there is no grid. */
    private static long clutSamples(int points, int inputs, int outputs) {
        if (points == 0) {
            return 0;
        }
        long samples = outputs;
        for (int i = 0; i < inputs; i++) {
            samples *= points;
            if (samples > 33554432L) {
                throw new IllegalArgumentException("lookup table too large");
            }
        }
        return samples;
    }

    private static int[] uniformGrid(int inputs, int points) {
        int[] grid = new int[inputs];
        Arrays.fill(grid, points);
        return grid;
    }

    private record ReadCurve(ToneCurve curve, int end) {

    }

    /**
     * A 'curv' or 'para' curve; null when the data is not a curve.
     *
     * <p>Malformed data of a curve type raises a {@link MediaException.Malformed}.</p>
     */
    private ReadCurve readCurve(int at, int end) {
        try {
            checkRange(at, 12, end);
            int type = u32(at);
            if (type == signature("curv")) {
                long count = u32(at + 8) & 0xFFFFFFFFL;
                if (count == 0) {
                    return new ReadCurve(ToneCurve.gamma(1.0), at + 12);
                }
                if (count == 1) {
                    checkRange(at + 12, 2, end);
                    return new ReadCurve(ToneCurve.gamma(u16(at + 12) / 256.0), at + 14);
                }
                if (count > 32767) {
                    throw new MediaException.Malformed("ICC curve of " + count + " entries");
                }
                checkRange(at + 12, (int) count * 2, end);
                int[] samples = new int[(int) count];
                for (int i = 0; i < count; i++) {
                    samples[i] = u16(at + 12 + i * 2);
                }
                return new ReadCurve(ToneCurve.tabulated(samples), at + 12 + (int) count * 2);
            }
            if (type == signature("para")) {
                int function = u16(at + 8);
                if (function > 4) {
                    throw new MediaException.Malformed(
                            "ICC parametric curve of unknown function " + function);
                }
                int count = new int[] {1, 3, 4, 5, 7}[function];
                checkRange(at + 12, count * 4, end);
                double[] parameters = new double[count];
                for (int i = 0; i < count; i++) {
                    parameters[i] = s15Fixed16(at + 12 + i * 4);
                }
                return new ReadCurve(ToneCurve.parametric(function + 1, parameters), at + 12 + count * 4);
            }
            return null;
        } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
            throw new MediaException.Malformed("ICC curve is truncated or invalid", exception);
        }
    }

    private String readText(int at, int length) {
        int end = at + length;
        int type = u32(at);
        if (type == signature("mluc")) {
            long records = u32(at + 8) & 0xFFFFFFFFL;
            long recordSize = u32(at + 12) & 0xFFFFFFFFL;
            if (records == 0 || recordSize < 12 || records > 4096) {
                return null;
            }
            // Prefer the English record, else the first one.
            long chosen = -1;
            for (int i = 0; i < records; i++) {
                long record = at + 16 + i * recordSize;
                checkRange((int) record, 12, end);
                int language = u16((int) record);
                if (chosen < 0 || language == 0x656E /* en */) {
                    chosen = record;
                    if (language == 0x656E) {
                        break;
                    }
                }
            }
            long stringLength = u32((int) chosen + 4) & 0xFFFFFFFFL;
            long stringOffset = u32((int) chosen + 8) & 0xFFFFFFFFL;
            checkRange((int) (at + stringOffset), (int) stringLength, end);
            return trim(new String(data, (int) (at + stringOffset), (int) stringLength,
                    StandardCharsets.UTF_16BE));
        }
        if (type == signature("desc")) {
            long count = u32(at + 8) & 0xFFFFFFFFL;
            if (count > length) {
                return null;
            }
            checkRange(at + 12, (int) count, end);
            return trim(new String(data, at + 12, (int) count, StandardCharsets.ISO_8859_1));
        }
        if (type == signature("text")) {
            return trim(new String(data, at + 8, length - 8, StandardCharsets.ISO_8859_1));
        }
        return null;
    }

    private static String trim(String text) {
        int end = text.indexOf('\u0000');
        return (end >= 0 ? text.substring(0, end) : text).strip();
    }

    private void checkRange(int at, int length, int end) {
        if (at < 0 || length < 0 || (long) at + length > end || end > size) {
            throw new IllegalArgumentException("range outside the tag");
        }
    }

    private void expectType(int at, String expected, int tag) {
        if (u32(at) != signature(expected)) {
            throw new MediaException.Malformed("ICC tag " + name(tag) + " has type " + name(u32(at))
                    + ", expected " + expected);
        }
    }

    private static void require(boolean condition, int tag) {
        if (!condition) {
            throw new MediaException.Malformed("ICC tag " + name(tag) + " is truncated");
        }
    }

    private int u8(int at) {
        return data[at] & 0xFF;
    }

    private int u16(int at) {
        return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
    }

    private int u32(int at) {
        return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16)
                | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
    }

    private double s15Fixed16(int at) {
        return u32(at) / 65536.0;
    }

    /** The number of channels of a color space, 0 for an unknown one. */
    static int channels(int space) {
        return switch (name(space)) {
            case "GRAY" -> 1;
            case "RGB ", "Lab ", "Luv ", "YCbr", "Yxy ", "XYZ ", "HSV ", "HLS ", "CMY " -> 3;
            case "CMYK" -> 4;
            default -> {
                String full = name(space);
                if (full.length() == 4 && full.endsWith("CLR")) {
                    int count = Character.digit(full.charAt(0), 16);
                    yield count >= 2 ? count : 0;
                }
                yield 0;
            }
        };
    }

    static int signature(String text) {
        return (text.charAt(0) << 24) | (text.charAt(1) << 16) | (text.charAt(2) << 8) | text.charAt(3);
    }

    static String name(int signature) {
        return new String(new char[] {
                (char) ((signature >>> 24) & 0xFF), (char) ((signature >>> 16) & 0xFF),
                (char) ((signature >>> 8) & 0xFF), (char) (signature & 0xFF)});
    }
}
