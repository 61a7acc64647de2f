/*
 * Builds and evaluates one-dimensional tone curves of three kinds: parametric formulas (types 1 to
 * 5 and their inverses -1 to -5), plain 16-bit tables, and piecewise curves made of sampled and
 * formula segments. Every factory fills a 16-bit table, which evaluate16, isIdentity, isMonotonic,
 * isDescending and the numeric reverse read, while evaluate goes to the segments or the formula
 * when the curve has them. Segmented curves keep a SegmentIndex that maps an input to the segment
 * owning it, shared by table filling and later evaluation. Factories copy the arrays they are
 * given, and join and reverse return new curves.
 */
package org.drasaria.smalt.image.color;

import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

/// A tone curve, either parametric, tabulated or built from segments, with a 16-bit table
/// of its values for fast evaluation.
final class ToneCurve {

    /**
     * Minimum parameter count for parametric types 1 to 5, indexed by the absolute type minus one,
     * so an inverse type needs as many as its forward type.
     */
    private static final int[] PARAMETERS = {1, 3, 4, 5, 7};
    /**
     * Minimum parameter count for segment formula types 6, 7 and 8, indexed by type minus 6.
     */
    static final int[] SEGMENT_PARAMETERS = {4, 5, 5};

    /**
     * A gamma of exactly 1, which parametric stores as a two-entry table.
     */
    static final ToneCurve IDENTITY = ToneCurve.parametric(1, new double[]{1});

    /**
     * 0 for tabulated and segmented curves, otherwise the signed parametric type; reverse turns a
     * positive type into its negative, inverse form.
     */
    private final int type;
    private final double[] parameters;
    private final int[] table;
    /**
     * Null unless the curve is segmented; when set, evaluate uses the segments instead of the
     * table.
     */
    private final Segment[] segments;
    private final SegmentIndex index;

    private ToneCurve(int type, double[] parameters, int[] table, Segment[] segments, SegmentIndex index) {
        this.type = type;
        this.parameters = parameters;
        this.table = table;
        this.segments = segments;
        this.index = index;
    }

    static ToneCurve parametric(int type, double[] parameters) {
        int abs = Math.abs(type);
        // Rejects types outside ±1..5 and too-short parameter arrays; after the copy to seven
        // entries, parameters past those given read as zero.
        if (abs < 1 || abs > 5 || parameters.length < PARAMETERS[abs - 1]) {
            throw new IllegalArgumentException("invalid parametric curve type " + type);
        }
        double[] p = Arrays.copyOf(parameters, 7);
        // A forward gamma within 1e-3 of 1 is a straight line, so two points suffice; type -1
        // always gets 4096 points.
        int points = type == 1 && Math.abs(p[0] - 1) < 1E-3 ? 2 : 4096;
        int[] table = new int[points];
        for (int i = 0; i < points; i++) {
            // Example: for gamma(2), entry 2048 is (2048/4095)^2 * 65535, about 16392.
            table[i] = ColorMath.saturateWord(evaluate(type, p,
                    (double) i / (points - 1)) * 65535);
        }
        return new ToneCurve(type, p, table, null, null);
    }

    static ToneCurve gamma(double gamma) {
        return parametric(1, new double[]{gamma});
    }

    static ToneCurve tabulated(int[] samples) {
        if (samples.length < 2) {
            throw new IllegalArgumentException("a tabulated curve needs at least two samples");
        }
        return new ToneCurve(0, null, samples.clone(), null, null);
    }

    static ToneCurve segmented(Segment[] segments) {
        return segmented(segments, true);
    }

    static ToneCurve tabulatedFloat(float[] values) {
        // The outer segments use formula 6 with exponent 1, slope 0 and offset 0, which reduces to
        // the constant p[3], so inputs below 0 hold the first value and inputs above 1 the last.
        Segment pre = new Segment(-1e22f, 0f, 6,
                new double[]{1, 0, 0, values[0], 0}, null);
        Segment table = new Segment(0f, 1f, 0, null, values.clone());
        Segment post = new Segment(1f, 1e22f, 6,
                new double[]{1, 0, 0, values[values.length - 1], 0}, null);
        // Not overlapping, so the first sample is kept as given rather than rewritten.
        return segmented(new Segment[]{pre, table, post}, false);
    }

    ToneCurve join(ToneCurve curve, int points) {
        // Samples the inverse of curve applied after this curve at points evenly spaced inputs, so
        // joining a curve with itself gives close to the identity.
        ToneCurve inverse = curve.reverse(points);
        float[] f = new float[points];
        for (int i = 0; i < points; i++) {
            float x = (float) i / (points - 1);
            f[i] = inverse.evaluate(evaluate(x));
        }
        return tabulatedFloat(f);
    }

    boolean isMonotonic() {
        int n = table.length;
        if (n < 2) {
            return true;
        }
        // Two table units of noise are tolerated: a descending table is walked forward and may
        // rise by at most 2 per step, an ascending one is walked backward and each earlier entry
        // may exceed the next by at most 2.
        if (isDescending()) {
            int last = table[0];
            for (int i = 1; i < n; i++) {
                if (table[i] - last > 2) {
                    return false;
                }
                last = table[i];
            }
        } else {
            int last = table[n - 1];
            for (int i = n - 2; i >= 0; i--) {
                if (table[i] - last > 2) {
                    return false;
                }
                last = table[i];
            }
        }
        return true;
    }

    private static ToneCurve segmented(Segment[] segments, boolean overlapping) {
        if (segments.length == 0) {
            throw new IllegalArgumentException("a segmented curve needs a segment");
        }
        Segment[] s = new Segment[segments.length];
        for (int j = 0; j < segments.length; j++) {
            Segment segment = segments[j];
            if (segment.type() == 0) {
                if (segment.samples() == null || segment.samples().length == 0) {
                    throw new IllegalArgumentException("sampled segment without samples");
                }
                float[] f = segment.samples().clone();
                if (overlapping) {
                    // In the overlapping form the first sample is a placeholder: it is zero while
                    // the table is filled and is replaced below by the curve value at x0.
                    f[0] = 0;
                }
                s[j] = new Segment(segment.x0(), segment.x1(), 0, null, f);
            } else if (segment.type() < 6 || segment.type() > 8
                    || segment.parameters() == null
                    || segment.parameters().length < SEGMENT_PARAMETERS[segment.type() - 6]) {
                // Types 1 to 5, negative types and types above 8 are refused, as are formula
                // segments with too few parameters; the range test runs first, so the
                // SEGMENT_PARAMETERS index stays in bounds.
                throw new IllegalArgumentException("invalid curve segment of type " + segment.type());
            } else {
                s[j] = new Segment(segment.x0(), segment.x1(), segment.type(),
                        segment.parameters().clone(), null);
            }
        }
        // Built once from the copied segments and shared by table filling, the sample fix-up and
        // later evaluate calls.
        SegmentIndex idx = SegmentIndex.of(s);
        int[] table = new int[4096];
        for (int i = 0; i < table.length; i++) {
            double v = evaluateSegments(s, idx, i / (double) (table.length - 1));
            table[i] = ColorMath.saturateWord(v * 65535);
        }
        if (overlapping) {
            for (Segment segment : s) {
                if (segment.type() == 0) {
                    // Because find treats a boundary as the end of the interval below it, this
                    // value comes from whichever segment owns the interval ending at x0, or is
                    // -1e22 when x0 is the lowest bound.
                    segment.samples()[0] = (float) evaluateSegments(s, idx, segment.x0());
                }
            }
        }
        return new ToneCurve(0, null, table, s, idx);
    }

    private static double evaluateSegments(Segment[] s, SegmentIndex index, double r) {
        // -1 means r lies outside every indexed interval, including r exactly at the lowest bound.
        int j = index.find(r);
        if (j < 0) {
            return -1e22f;
        }
        Segment segment = s[j];
        double v;
        if (segment.type() == 0) {
            // Position within the segment, 0 at x0 and 1 at x1, which interpolate clamps to that
            // range.
            float t = (float) (r - segment.x0()) / (segment.x1() - segment.x0());
            v = interpolate(segment.samples(), t);
        } else {
            v = formula(segment.type(), segment.parameters(), r);
        }
        // An infinite formula result of either sign is returned as 1e22.
        return Double.isInfinite(v) ? 1e22f : v;
    }

    private static float interpolate(float[] lut, float x) {
        int domain = lut.length - 1;
        float value = clamp(x);
        // A single sample has no cell to interpolate, and x = 1 maps exactly onto the last entry.
        if (value == 1 || domain == 0) {
            return lut[domain];
        }
        // Example: five samples and x = 0.3 give value 1.2, cells 1 and 2 and rest 0.2, so the
        // result is lut[1] + 0.2 * (lut[2] - lut[1]).
        value *= domain;
        int cell0 = (int) Math.floor(value);
        int cell1 = (int) Math.ceil(value);
        float rest = value - cell0;
        float y0 = lut[cell0];
        float y1 = lut[cell1];
        return y0 + (y1 - y0) * rest;
    }

    static float clamp(float v) {
        // Values under 1e-9, and NaN, become 0; values over 1 become 1.
        return v < 1e-9f || Float.isNaN(v) ? 0f : v > 1 ? 1f : v;
    }

    private static double formula(int type, double[] p, double r) {
        double value;
        switch (type) {
            case 6 -> {
                double v = p[1] * r + p[2];
                // Type 6 is (p1 r + p2)^p0 + p3; with exponent 1 the power is skipped so negative
                // bases pass through, otherwise a negative base gives just p3.
                value = p[0] == 1 ? v + p[3] : v < 0 ? p[3] : StrictMath.pow(v, p[0]) + p[3];
            }
            case 7 -> {
                double v = p[2] * StrictMath.pow(r, p[0]) + p[3];
                // Type 7 is p1 log10(p2 r^p0 + p3) + p4, falling back to p4 when the log argument
                // is not positive.
                value = v <= 0 ? p[4] : p[1] * StrictMath.log10(v) + p[4];
            }
            // Type 8 is p0 * p1^(p2 r + p3) + p4.
            default -> value = p[0] * StrictMath.pow(p[1], p[2] * r + p[3]) + p[4];
        }
        return value;
    }

    int[] samples() {
        return table.clone();
    }

    boolean isIdentity() {
        if (type == 1) {
            // Only gamma curves are checked by parameter; other parametric types always report
            // false.
            return Math.abs(parameters[0] - 1) < 1E-3;
        }
        if (type != 0) {
            return false;
        }
        for (int i = 0; i < table.length; i++) {
            // Tabulated and segmented curves pass if every entry is within 15 of a straight ramp;
            // with 4096 entries, entry 1 is expected near 16.
            int expected = ColorMath.saturateWord(i * 65535d / (table.length - 1));
            if (Math.abs(table[i] - expected) > 15) {
                return false;
            }
        }
        return true;
    }

    float evaluate(float v) {
        if (segments != null) {
            return (float) evaluateSegments(segments, index, v);
        }
        if (type == 0) {
            // Plain tables go through the 16-bit path, so the result is quantized to steps of
            // 1/65535.
            return (float) (evaluate16(ColorMath.saturateWord(v * 65535.0)) / 65535d);
        }
        double value = evaluate(type, parameters, v);
        if (Double.isInfinite(value)) {
            // Infinite results keep their sign and become ±1e22.
            return value > 0 ? 1e22f : -1e22f;
        }
        return (float) value;
    }

    int evaluate16(int v) {
        if (type != 0) {
            // Parametric curves are computed by formula; type 0 curves, segmented ones included,
            // read the table.
            return ColorMath.saturateWord(evaluate((float) (v / 65535d)) * 65535.0);
        }
        int domain = table.length - 1;
        if (v == 65535) {
            // The top input is handled apart because its fixed-point position would land on the
            // last entry and read one past the end.
            return table[domain];
        }
        // Example: 4096 entries and v = 32768 give fixed = 134187008, so cell 2047 and rest 34816,
        // about 0.53 of the way to entry 2048.
        int fixed = toFixedDomain(domain * v);
        int cell = fixed >> 16;
        int rest = fixed & 0xFFFF;
        return linear(rest, table[cell], table[cell + 1]);
    }

    boolean isDescending() {
        return table[0] > table[table.length - 1];
    }

    ToneCurve reverse() {
        return reverse(4096);
    }

    ToneCurve reverse(int points) {
        if (type > 0) {
            // Positive parametric types have a closed-form inverse with the same parameters;
            // inverse types and tables fall through to numeric inversion of the table.
            return parametric(-type, parameters);
        }
        int[] out = new int[points];
        boolean ascending = !isDescending();
        int n = table.length;
        double a = 0, b = 0;
        for (int i = 0; i < points; i++) {
            // y is an output level; the loop finds the table cell whose values bracket it and maps
            // it back to an input position along that cell's line.
            double y = i * 65535d / (points - 1);
            int j = interval(y);
            if (j >= 0) {
                // x1 and x2 are table values, that is outputs, and y1 and y2 the inputs they were
                // sampled at, so a and b express input as a function of output.
                double x1 = table[j];
                double x2 = table[j + 1];
                double y1 = j * 65535d / (n - 1);
                double y2 = (j + 1) * 65535d / (n - 1);
                if (x1 == x2) {
                    // A flat cell has no unique inverse; ascending curves take its upper input,
                    // descending ones its lower.
                    out[i] = ColorMath.saturateWord(ascending ? y2 : y1);
                    continue;
                }
                a = (y2 - y1) / (x2 - x1);
                b = y2 - a * x2;
            }
            // When no cell brackets y, a and b keep the line from the last cell found, extending
            // it past the table's range; before any match both are 0 and the output is 0.
            out[i] = ColorMath.saturateWord(a * y + b);
        }
        return new ToneCurve(0, null, out, null, null);
    }

    private int interval(double v) {
        int domain = table.length - 1;
        // Ascending tables are searched from the top and descending ones from the start, so on
        // plateaus the chosen cell depends on direction.
        if (table[0] < table[domain]) {
            for (int i = domain - 1; i >= 0; i--) {
                if (holds(v, table[i], table[i + 1])) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < domain; i++) {
                if (holds(v, table[i], table[i + 1])) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static boolean holds(double v, int y0, int y1) {
        // Inclusive at both ends in either order, so a value equal to a shared endpoint matches
        // both neighbouring cells.
        return y0 <= y1 ? v >= y0 && v <= y1 : v >= y1 && v <= y0;
    }

    static int linear(int a, int l, int h) {
        // Rounds (h - l) * a / 65536 to nearest; when h < l the unsigned shift leaves an extra
        // 65536 that the final mask drops. Example: l = 1000, h = 900, a = 32768 gives 950.
        int dif = (int) (((long) (h - l) * a + 0x8000L) & 0xFFFFFFFFL);
        dif = (dif >>> 16) + l;
        return dif & 0xFFFF;
    }

    static int toFixedDomain(int a) {
        // Multiplies by about 65536/65535 with rounding, turning a position counted in 1/65535
        // steps into 16.16 fixed point.
        return a + (a + 0x7FFF) / 65535;
    }

    static double evaluate(int type, double[] p, double r) {
        double value;
        switch (type) {
            // Type 1 is r^p0; negative inputs pass through only for a gamma near 1 and give 0
            // otherwise.
            case 1 -> value = r < 0 ? Math.abs(p[0] - 1) < 1E-4 ? r : 0 : StrictMath.pow(r, p[0]);
            // Type 2 is (p1 r + p2)^p0 above the root -p2/p1 and 0 below; type 3 adds p3 above and
            // returns p3 below.
            case 2 -> {
                if (Math.abs(p[1]) < 1E-4) {
                    value = 0;
                } else {
                    double disc = -p[2] / p[1];
                    if (r >= disc) {
                        double v = p[1] * r + p[2];
                        value = v > 0 ? StrictMath.pow(v, p[0]) : 0;
                    } else {
                        value = 0;
                    }
                }
            }
            case 3 -> {
                if (Math.abs(p[1]) < 1E-4) {
                    value = 0;
                } else {
                    double disc = Math.max(-p[2] / p[1], 0);
                    if (r >= disc) {
                        double v = p[1] * r + p[2];
                        value = v > 0 ? StrictMath.pow(v, p[0]) + p[3] : 0;
                    } else {
                        value = p[3];
                    }
                }
            }
            // Type 4 switches at r = p4 from the linear part p3 r to (p1 r + p2)^p0; type 5 adds
            // p5 and p6 to the two parts.
            case 4 -> {
                if (r >= p[4]) {
                    double v = p[1] * r + p[2];
                    value = v > 0 ? StrictMath.pow(v, p[0]) : 0;
                } else {
                    value = r * p[3];
                }
            }
            case 5 -> {
                if (r >= p[4]) {
                    double v = p[1] * r + p[2];
                    value = v > 0 ? StrictMath.pow(v, p[0]) + p[5] : p[5];
                } else {
                    value = r * p[3] + p[6];
                }
            }
            // Negative types solve the matching forward type for r; a near-zero exponent or slope
            // gives 0, except in -1, where a near-zero exponent gives 1e22.
            case -1 -> value = r < 0 ? Math.abs(p[0] - 1) < 1E-4 ? r : 0
                    : Math.abs(p[0]) < 1E-4 ? 1E22 : StrictMath.pow(r, 1 / p[0]);
            case -2 -> value = Math.abs(p[0]) < 1E-4 || Math.abs(p[1]) < 1E-4
                    ? 0 : Math.max(r < 0 ? 0 : (StrictMath.pow(r, 1 / p[0]) - p[2]) / p[1], 0);
            case -3 -> {
                if (Math.abs(p[0]) < 1E-4 || Math.abs(p[1]) < 1E-4) {
                    value = 0;
                } else if (r >= p[3]) {
                    double v = r - p[3];
                    value = v > 0 ? (StrictMath.pow(v, 1 / p[0]) - p[2]) / p[1] : 0;
                } else {
                    value = -p[2] / p[1];
                }
            }
            case -4 -> {
                // The switch point moves into output space as the forward curve's value at p4,
                // with a negative base clamped to 0; below it the linear part p3 r is inverted.
                double disc = p[1] * p[4] + p[2];
                disc = disc < 0 ? 0 : StrictMath.pow(disc, p[0]);
                if (r >= disc) {
                    value = Math.abs(p[0]) < 1E-4 || Math.abs(p[1]) < 1E-4
                            ? 0 : (StrictMath.pow(r, 1 / p[0]) - p[2]) / p[1];
                } else {
                    value = Math.abs(p[3]) < 1E-4 ? 0 : r / p[3];
                }
            }
            case -5 -> {
                // Here the switch point is the linear part's value at p4, and p5 is removed before
                // the power is inverted.
                double disc = p[3] * p[4] + p[6];
                if (r >= disc) {
                    double v = r - p[5];
                    if (v < 0) {
                        value = 0;
                    } else {
                        value = Math.abs(p[0]) < 1E-4 || Math.abs(p[1]) < 1E-4
                                ? 0 : (StrictMath.pow(v, 1 / p[0]) - p[2]) / p[1];
                    }
                } else {
                    value = Math.abs(p[3]) < 1E-4 ? 0 : (r - p[6]) / p[3];
                }
            }
            default -> throw new IllegalArgumentException("invalid parametric curve type " + type);
        }
        return value;
    }

    /**
     * Covers inputs x0 to x1; type 0 spreads samples evenly over that range, types 6 to 8 use
     * parameters with formula.
     */
    record Segment(float x0, float x1, int type, double[] parameters, float[] samples) {
    }

    /**
     * bounds are the sorted distinct endpoints; owners[i] is the segment owning bounds[i] to
     * bounds[i + 1], or -1 when none covers it.
     */
    private record SegmentIndex(float[] bounds, int[] owners) {

        static SegmentIndex of(Segment[] s) {
            float[] v = new float[s.length * 2];
            int count = 0;
            for (Segment segment : s) {
                // Segments with a NaN endpoint add no bounds and never become owners.
                if (!Float.isNaN(segment.x0()) && !Float.isNaN(segment.x1())) {
                    v[count++] = segment.x0();
                    v[count++] = segment.x1();
                }
            }
            Arrays.sort(v, 0, count);
            int use = 0;
            for (int i = 0; i < count; i++) {
                if (use == 0 || v[i] != v[use - 1]) {
                    v[use++] = v[i];
                }
            }
            float[] bounds = Arrays.copyOf(v, use);
            int[] owners = new int[Math.max(0, use - 1)];
            Integer[] order = new Integer[s.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            Arrays.sort(order, (a, b) -> Float.compare(s[a].x0(), s[b].x0()));
            // Covering segments sit in a heap with the highest array index on top, so where
            // segments overlap the later one owns the interval. Example: [0, 1] at index 0 and
            // [0.5, 2] at index 1 give bounds 0, 0.5, 1, 2 and owners 0, 1, 1.
            PriorityQueue<Integer> active = new PriorityQueue<>(Comparator.reverseOrder());
            int next = 0;
            for (int i = 0; i < owners.length; i++) {
                while (next < order.length && s[order[next]].x0() <= bounds[i]) {
                    if (!Float.isNaN(s[order[next]].x1())) {
                        active.add(order[next]);
                    }
                    next++;
                }
                // Only the top is checked for having ended; ended lower entries stay until they
                // surface, which is enough since only the top is read.
                while (!active.isEmpty() && s[active.peek()].x1() < bounds[i + 1]) {
                    active.poll();
                }
                owners[i] = active.isEmpty() ? -1 : active.peek();
            }
            return new SegmentIndex(bounds, owners);
        }

        int find(double r) {
            int low = 0;
            int high = bounds.length;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (r <= bounds[mid]) {
                    high = mid;
                } else {
                    low = mid + 1;
                }
            }
            // low is the first bound not below r, so intervals are open on the left and closed on
            // the right. Example: for tabulatedFloat bounds -1e22, 0, 1, 1e22, r = 0 finds the
            // lower constant segment and r = 0.5 the table.
            return low == 0 || low == bounds.length ? -1 : owners[low - 1];
        }
    }

}
