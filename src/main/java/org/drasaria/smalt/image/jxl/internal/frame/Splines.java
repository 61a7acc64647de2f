/*
 * Decodes a frame's spline section from an entropy-coded bitstream, estimates how costly drawing
 * it will be, and adds the splines into three color planes. read takes every value from one
 * EntropyDecoder in a fixed order: start positions, a quantization adjustment, and then for each
 * spline its control-point deltas and 32 coefficients per channel. It checks the counts against
 * limits taken from the frame's pixel count. For each spline, render upsamples the control points
 * into a dense curve, resamples it at unit arc length, evaluates color and thickness at each
 * sample, and adds a blurred blob around it; estimateArea works only from the quantized data.
 */
package org.drasaria.smalt.image.jxl.internal.frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;

/**
 * Splines of a frame.
 *
 * Each spline is a centripetal Catmull-Rom curve through the integer control points
 * stored (as absolute coordinates) in {@link QuantSpline#points}, as interleaved
 * (x, y) pairs.
 *
 * Each {@link QuantSpline} carries quantized DCT32 coefficients for its xyb color and
 * for its sigma (thickness) along the curve, dequantized with {@link #quantAdjust}.
 */
public record Splines(List<Splines.QuantSpline> splines, int quantAdjust) {

    /**
     * Weights for the x, y and b coefficients (indices 0 to 2) and for sigma (index 3), applied
     * together with the quantization multiplier.
     */
    private static final float[] CHANNEL_WEIGHTS = new float[] {0.0042f, 0.075f, 0.07f, 0.3333f};

    /**
     * points holds the start point followed by each decoded point; manhattanDistance is the sum of
     * |step x| + |step y| over all decoded points.
     */
    public record QuantSpline(long[] points, long manhattanDistance, int[][] xybDct, int[] sigmaDct) {}

    public static Splines read(JxlBitReader br, FrameHeader frame) {
        // Six contexts, because the reads below use contexts 0 through 5.
        EntropyDecoder entropy = EntropyDecoder.read(br, 6);
        entropy.begin(br);
        long numPixels = (long) frame.width * frame.height;
        // readUint yields an int, so the mask treats it as unsigned. The stored value is the count
        // minus one and is checked before the increment: a 100x100 frame gives a limit of 2500, so
        // at most 2500 splines are allowed. A frame with fewer than 4 pixels has a limit of 0 and
        // always throws.
        long numSplines = entropy.readUint(br, 2) & 0xffff_ffffL;
        long maxNumSplines = Math.min(1L << 24, numPixels / 4);
        if (numSplines >= maxNumSplines) {
            throw new MediaException.Malformed("too many splines");
        }
        numSplines += 1;

        long[] splinePoints = new long[(int) (numSplines * 2)];
        // The first start is read as an absolute value; each later start is a zigzag delta from
        // the previous one.
        long x = entropy.readUint(br, 1) & 0xffff_ffffL;
        long y = entropy.readUint(br, 1) & 0xffff_ffffL;
        splinePoints[0] = x;
        splinePoints[1] = y;
        for (int i = 1; i < numSplines; i++) {
            x += unpackSigned(entropy.readUint(br, 1));
            y += unpackSigned(entropy.readUint(br, 1));
            splinePoints[2 * i] = x;
            splinePoints[2 * i + 1] = y;
        }

        int quantAdjust = unpackSigned(entropy.readUint(br, 0));

        ArrayList<QuantSpline> splines = new ArrayList<>((int) numSplines);
        long numControlPoints = 0;
        // Caps the decoded points across all splines; each spline's start point is not counted.
        long maxNumControlPoints = Math.min(1 << 20, numPixels / 2);
        for (int i = 0; i < numSplines; i++) {
            long numPoints = entropy.readUint(br, 3) & 0xffff_ffffL;
            numControlPoints += numPoints;
            if (numControlPoints > maxNumControlPoints) {
                throw new MediaException.Malformed("too many spline control points");
            }

            // One pair for the start plus one pair per decoded point.
            long[] points = new long[(int) ((numPoints + 1) * 2)];

            long sx = splinePoints[2 * i];
            long sy = splinePoints[2 * i + 1];
            points[0] = sx;
            points[1] = sy;

            long dx = 0;
            long dy = 0;
            long manhattanDistance = 0;
            for (int p = 1; p <= numPoints; p++) {
                // Second-order delta coding: the decoded value changes the step, and each point is
                // the previous point plus that step. Decoded x values +3, 0 give steps 3, 3 and x
                // offsets 3, 6.
                dx += unpackSigned(entropy.readUint(br, 4));
                dy += unpackSigned(entropy.readUint(br, 4));
                manhattanDistance += Math.abs(dx) + Math.abs(dy);

                long px = sx + dx;
                long py = sy + dy;
                if (Math.abs(px) > (1L << 40) || Math.abs(py) > (1L << 40)) {
                    throw new MediaException.Malformed("spline control point overflow");
                }
                // A zero-length step is rejected; upsampledPoints divides by knot gaps that would
                // then be zero.
                if (px == sx && py == sy) {
                    throw new MediaException.Malformed("two consecutive spline points are equal");
                }
                sx = px;
                sy = py;
                points[2 * p] = px;
                points[2 * p + 1] = py;
            }

            // All 96 color values come before the 32 sigma values, all from context 5; this order
            // must match the encoder.
            int[][] xybDct = new int[3][32];
            for (int c = 0; c < 3; c++) {
                for (int k = 0; k < 32; k++) {
                    xybDct[c][k] = unpackSigned(entropy.readUint(br, 5));
                }
            }

            int[] sigmaDct = new int[32];
            for (int k = 0; k < 32; k++) {
                sigmaDct[k] = unpackSigned(entropy.readUint(br, 5));
            }

            splines.add(new QuantSpline(points, manhattanDistance, xybDct, sigmaDct));
        }
        // Runs only after every symbol has been read.
        entropy.checkFinalState();

        return new Splines(splines, quantAdjust);
    }

    /**
     * Estimates the cost of rendering all the splines; returns {@link Long#MAX_VALUE}
     * when the estimate overflows.
     */
    public long estimateArea(float corrX, float corrB) {
        long area = 0;
        // Correlation factors are rounded up to integers so that the estimate bounds the x and b
        // colors that render builds from y.
        long cx = (long) Math.ceil(Math.abs(corrX));
        long cb = (long) Math.ceil(Math.abs(corrB));
        for (QuantSpline spline : splines) {
            long[] color = new long[3];
            for (int c = 0; c < 3; c++) {
                for (int i : spline.xybDct()[c]) {
                    // Sums each channel's dequantized coefficient magnitudes, rounded up.
                    color[c] += divCeilQa(Math.abs((long) i), quantAdjust);
                }
            }
            color[0] += cx * color[1];
            color[2] += cb * color[1];
            long maxColor = Math.max(color[0], Math.max(color[1], color[2]));

            // ceil(log2(1+maxColor))
            int logColor = 64 - Long.numberOfLeadingZeros(maxColor);
            // A spline whose colors are all zero gets logColor 0, so it adds nothing to the area.
            long width = 0;
            for (int i : spline.sigmaDct()) {
                long v = 1 + divCeilQa(Math.abs((long) i), quantAdjust);
                // Each sigma coefficient adds (1 + its dequantized magnitude) squared, scaled by
                // the color's bit length.
                width += v * v * logColor;
            }
            area += width * spline.manhattanDistance();
            if (area < 0) { // Overflow
                return Long.MAX_VALUE;
            }
        }
        return area;
    }

    /**
     * Rounds v times the dequantization factor up to an integer. For quantAdjust >= 0 this is
     * ceil(8v / (8 + qa)): v=10, qa=8 gives 95/16 = 5. For negative qa it is v + ceil(-qa·v/8):
     * v=10, qa=-4 gives 10 + 47/8 = 15.
     */
    private static long divCeilQa(long v, int quantAdjust) {
        if (quantAdjust >= 0) {
            return (8 * v + 7 + quantAdjust) / (8 + quantAdjust);
        } else {
            return v + ((-(long) quantAdjust * v + 7) / 8);
        }
    }

    /**
     * Adds all splines to the x, y and b planes, each stored row by row with the given width.
     */
    public void render(float[] x, float[] y, float[] b, int width, int height,
                       float corrX, float corrB) {
        // Plane order x, y, b matches coefficient channels 0 to 2.
        float[][] image = new float[][] {x, y, b};
        for (QuantSpline spline : splines) {
            // Contributions are summed, so each spline adds onto what earlier ones drew.
            renderOne(spline, image, width, height, corrX, corrB);
        }
    }

    private void renderOne(QuantSpline spline, float[][] image, int width, int height,
                           float corrX, float corrB) {
        float quantAdjust = (float) this.quantAdjust;
        // Same factor that divCeilQa applies in integers: qa=8 gives 0.5 and qa=-8 gives 2.
        float inverseQuantMultiplier = quantAdjust >= 0
                ? 1.0f / (1.0f + quantAdjust / 8.0f)
                : 1.0f - quantAdjust / 8.0f;

        float[][] coeff = new float[3][32];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < 32; i++) {
                coeff[c][i] = spline.xybDct()[c][i] * CHANNEL_WEIGHTS[c] * inverseQuantMultiplier;
            }
        }
        for (int i = 0; i < 32; i++) {
            // Because the inverse DCT is linear, adding a multiple of y's coefficients is the same
            // as adding a multiple of y's evaluated color at every sample.
            coeff[0][i] += corrX * coeff[1][i];
            coeff[2][i] += corrB * coeff[1][i];
        }

        float[] sigmaCoeff = new float[32];
        for (int i = 0; i < 32; i++) {
            sigmaCoeff[i] = spline.sigmaDct()[i] * CHANNEL_WEIGHTS[3] * inverseQuantMultiplier;
        }

        float[] samples = samples(upsampledPoints(spline.points()));
        int numSamples = samples.length / 3;

        // Arc length in pixels: the unit steps between the first and last samples plus the final
        // partial step. A 10.4-pixel curve gives 12 samples and lengthMultiplier 10.4.
        float lengthMultiplier = numSamples - 2 + samples[(numSamples - 1) * 3 + 2];

        for (int i = 0; i < numSamples; i++) {
            float posx = samples[i * 3];
            float posy = samples[i * 3 + 1];
            // The step length scales the color, so a short final step adds proportionally less.
            float multiplier = samples[i * 3 + 2];

            // Maps the sample index to 0..1 along the curve. The last sample's index can exceed
            // the length (11 / 10.4), hence the clamp.
            float multiplierSigma = Math.min(1.0f, i / lengthMultiplier);

            // Coefficient curves are evaluated at a position from 0 to 31.
            float sigma = continuousIdct(sigmaCoeff, 31.0f * multiplierSigma);
            float inverseSigma = 1.0f / sigma;

            float[] color = new float[3];
            for (int c = 0; c < 3; c++) {
                color[c] = multiplier * continuousIdct(coeff[c], 31.0f * multiplierSigma);
            }

            float maxColor = Math.max(0.01f, Math.max(color[0], Math.max(color[1], color[2])));
            // Radius around the sample beyond which its contribution is negligible
            float limit = (float) Math.sqrt(2.0f * ((float) StrictMath.log(10.0) * 3.0f + maxColor));
            float maxDistanceFromCenter = limit * Math.abs(sigma);

            // The box is clamped to the image; floor with +0.5 and +1.5 gives an exclusive end.
            // posy 5.2 with a distance of 2 gives rows 3 to 7.
            int y0 = Math.max(0, (int) Math.floor(posy - maxDistanceFromCenter + 0.5f));
            int y1 = Math.min(height, (int) Math.floor(posy + maxDistanceFromCenter + 1.5f));
            int x0 = Math.max(0, (int) Math.floor(posx - maxDistanceFromCenter + 0.5f));
            int x1 = Math.min(width, (int) Math.floor(posx + maxDistanceFromCenter + 1.5f));

            for (int j = y0; j < y1; j++) {
                float functionY0 = j - posy;
                for (int k = x0; k < x1; k++) {
                    float functionX0 = k - posx;
                    float distance = (float) Math.sqrt(functionX0 * functionX0 + functionY0 * functionY0);
                    // The difference of two erf values falls off as the pixel's distance from the
                    // sample grows relative to sigma.
                    float factor = erf((0.5f * distance + 0.35355338f) * inverseSigma)
                            - erf((0.5f * distance - 0.35355338f) * inverseSigma);
                    for (int c = 0; c < 3; c++) {
                        // The planes are row-major with stride width; the clamped box keeps
                        // j*width+k within width*height.
                        image[c][j * width + k] += 0.25f * color[c] * sigma * factor * factor;
                    }
                }
            }
        }
    }

    /**
     * Returns interleaved points along a centripetal Catmull-Rom curve, with 16 points per control
     * segment.
     */
    private static float[] upsampledPoints(long[] points) {
        int numPoints = points.length / 2;
        // A single point has no segment and is returned unchanged.
        if (numPoints == 1) {
            return new float[] {points[0], points[1]};
        }
        float[] pointsExt = new float[(numPoints + 2) * 2];
        // Each end point is mirrored through its neighbor (2·p0 − p1) so the curve starts and ends
        // at the real end points.
        pointsExt[0] = 2.0f * points[0] - points[2];
        pointsExt[1] = 2.0f * points[1] - points[3];
        for (int i = 0; i < numPoints * 2; i++) {
            pointsExt[2 + i] = points[i];
        }
        pointsExt[(numPoints + 1) * 2] = 2.0f * points[(numPoints - 1) * 2] - points[(numPoints - 2) * 2];
        pointsExt[(numPoints + 1) * 2 + 1] = 2.0f * points[(numPoints - 1) * 2 + 1] - points[(numPoints - 2) * 2 + 1];
        numPoints += 2;

        // Each segment yields its start plus 15 interior points, and the final point is added
        // once. Three control points give 2 segments and 33 points.
        float[] result = new float[(16 * (numPoints - 3) + 1) * 2];
        int pos = 0;
        float[] t = new float[4];
        float[] currentQ1X = new float[3];
        float[] currentQ1Y = new float[3];
        float[] currentQ2X = new float[2];
        float[] currentQ2Y = new float[2];
        for (int i = 0; i < numPoints - 3; i++) {
            result[pos++] = pointsExt[i * 2 + 2];
            result[pos++] = pointsExt[i * 2 + 2 + 1];
            t[0] = 0f;
            for (int k = 1; k < 4; k++) {
                float dx = pointsExt[(i + k) * 2] - pointsExt[(i + k - 1) * 2];
                float dy = pointsExt[(i + k) * 2 + 1] - pointsExt[(i + k - 1) * 2 + 1];
                // The knot gap is the square root of the chord length (the squared length to the
                // power 1/4), which is centripetal parametrization.
                t[k] = t[k - 1] + (float) StrictMath.pow(dx * dx + dy * dy, 1.0f / 4);
            }
            for (int j = 1; j < 16; j++) {
                // Fifteen knots lie strictly between t[1] and t[2], the ends of the current
                // segment.
                float knot = t[1] + (float) j / 16 * (t[2] - t[1]);
                // Pyramidal evaluation: three linear blends over the four points, then two, then
                // one.
                for (int k = 0; k < 3; k++) {
                    float f = (knot - t[k]) / (t[k + 1] - t[k]);
                    currentQ1X[k] = pointsExt[(i + k) * 2] + (pointsExt[(i + k + 1) * 2] - pointsExt[(i + k) * 2]) * f;
                    currentQ1Y[k] = pointsExt[(i + k) * 2 + 1]
                            + (pointsExt[(i + k + 1) * 2 + 1] - pointsExt[(i + k) * 2 + 1]) * f;
                }
                for (int k = 0; k < 2; k++) {
                    float f = (knot - t[k]) / (t[k + 2] - t[k]);
                    currentQ2X[k] = currentQ1X[k] + (currentQ1X[k + 1] - currentQ1X[k]) * f;
                    currentQ2Y[k] = currentQ1Y[k] + (currentQ1Y[k + 1] - currentQ1Y[k]) * f;
                }
                float f = (knot - t[1]) / (t[2] - t[1]);
                result[pos++] = currentQ2X[0] + (currentQ2X[1] - currentQ2X[0]) * f;
                result[pos++] = currentQ2Y[0] + (currentQ2Y[1] - currentQ2Y[0]) * f;
            }
        }
        // numPoints now counts the mirrored points, so numPoints - 3 indexes the last original
        // point.
        result[pos++] = points[(numPoints - 3) * 2];
        result[pos] = points[(numPoints - 3) * 2 + 1];
        return result;
    }

    /**
     * Walks the curve in steps of one pixel of arc length and returns (x, y, step length)
     * triples; the last step may be shorter than one pixel.
     */
    private static float[] samples(float[] upsampledPoints) {
        int len = upsampledPoints.length / 2;
        FloatList out = new FloatList();

        float currentX = upsampledPoints[0];
        float currentY = upsampledPoints[1];
        // The first sample always has weight 1.
        out.add(currentX, currentY, 1.0f);

        int pos = 0;
        while (pos < len) {
            float previousX = currentX;
            float previousY = currentY;
            float arclengthFromLastPoint = 0.0f;
            while (true) {
                // The remaining length is under one pixel and is recorded with its true arc length
                // at the last point.
                if (pos >= len) {
                    out.add(previousX, previousY, arclengthFromLastPoint);
                    break;
                }
                float nextX = upsampledPoints[pos * 2];
                float nextY = upsampledPoints[pos * 2 + 1];
                float distanceToNext = (float) Math.sqrt((nextX - previousX) * (nextX - previousX)
                        + (nextY - previousY) * (nextY - previousY));
                // Places a sample exactly one unit along the chord. pos is not advanced, so a long
                // chord yields several samples.
                if (arclengthFromLastPoint + distanceToNext >= 1.0f) {
                    float f = (1.0f - arclengthFromLastPoint) / distanceToNext;
                    currentX = previousX + (nextX - previousX) * f;
                    currentY = previousY + (nextY - previousY) * f;
                    out.add(currentX, currentY, 1.0f);
                    break;
                }
                arclengthFromLastPoint += distanceToNext;
                previousX = nextX;
                previousY = nextY;
                pos++;
            }
        }
        return out.toArray();
    }

    /**
     * Cosine series at a continuous position: coefficient 0 is unscaled, and coefficient i is
     * scaled by sqrt(2)·cos(i·π·(t+0.5)/32).
     */
    private static float continuousIdct(float[] dct, float t) {
        float result = dct[0];
        for (int i = 1; i < 32; i++) {
            float angle = i * 0.09817477f * (t + 0.5f); // PI / 32.0f
            result += (float) Math.sqrt(2) * dct[i] * (float) StrictMath.cos(angle);
        }
        return result;
    }

    // Polynomial approximation of the error function
    private static float erf(float x) {
        // Computes 1 − 1/p(|x|)^4 and restores the sign by odd symmetry; x = 0 gives 0.
        float ax = Math.abs(x);
        float denominator = 1 + (0.2778208f + (0.23212022f + (0.00020526002f + 0.07773944f * ax) * ax) * ax) * ax;
        denominator *= denominator;
        denominator = 1 / denominator;
        float result = -denominator * denominator + 1.0f;
        return x < 0.0f ? -result : result;
    }

    /**
     * Zigzag decoding: 0→0, 1→−1, 2→1, 3→−2.
     */
    private static int unpackSigned(int value) {
        return (value >>> 1) ^ -(value & 1);
    }

    /**
     * Growable float buffer filled in triples; it doubles its capacity when full, and toArray
     * trims it to the filled size.
     */
    private static final class FloatList {

        private float[] values = new float[48];
        private int size;

        void add(float a, float b, float c) {
            if (size + 3 > values.length) {
                values = Arrays.copyOf(values, values.length * 2);
            }
            values[size++] = a;
            values[size++] = b;
            values[size++] = c;
        }

        float[] toArray() {
            return Arrays.copyOf(values, size);
        }
    }
}
