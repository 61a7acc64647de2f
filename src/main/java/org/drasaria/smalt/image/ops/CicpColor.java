/*
 * Converts a planar 8- or 16-bit YUV picture into packed RGBA bytes or shorts in floating point,
 * for the colour descriptions that `handles` accepts. `toPacked` splits the rows into bands and
 * runs them in parallel. Each band decodes one row at a time through `Reader`, which upsamples
 * chroma and passes each code triple to `Codec`. `Codec` decodes either through the YCgCo-R
 * integer inverse or through a `YcbcrModel` after removing offsets and scales. `Planes`, `Reader`
 * and `Codec` are only read after construction and are shared by all bands, while each band
 * allocates its own row buffer and `Scratch`.
 */
package org.drasaria.smalt.image.ops;

import org.drasaria.smalt.image.ChromaFormat;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.Yuv16Picture;
import org.drasaria.smalt.image.YuvPicture;
import org.drasaria.smalt.internal.color.LumaWeights;
import org.drasaria.smalt.internal.color.YcbcrModel;
import org.drasaria.smalt.internal.color.YcgcoR;
import org.drasaria.smalt.internal.task.ParallelBands;

/// The full-fidelity YUV → RGBA path for colour descriptions that have no fixed-point
/// [ColorMatrix]: it decodes through YCgCo-R or the generic matrix model in floating
/// point.
final class CicpColor {

    /// Whether this colour description is decoded here rather than at 8-bit fixed point.
    static boolean handles(ColorInfo color) {
        // The accepted set is the complement of what `ColorMatrix.build` supports: identity,
        // YCgCo, and any matrix with luma weights all get fixed-point coefficients there, so they
        // are refused here.
        MatrixCoefficients matrix = color.matrix().effective();
        return matrix != MatrixCoefficients.IDENTITY
                && matrix != MatrixCoefficients.YCGCO
                && LumaWeights.of(matrix).isEmpty();
    }

    /// Converts a supported planar picture into packed RGBA pixels, as shorts when `out16`
    /// is given and as bytes otherwise. The alpha rides along as is, rescaled to the
    /// output depth.
    static void toPacked(Picture picture,
                         ChromaUpsampling upsampling,
                         short[] out16,
                         byte[] out8,
                         int stride) {
        Planes planes = new Planes(picture);
        Reader reader = new Reader(planes, upsampling);
        int width = planes.width;
        int height = planes.height;
        // Output code ceiling: 65535 when writing shorts, 255 when writing bytes.
        int max = out16 != null ? 0xFFFF : 0xFF;
        // Alpha ceiling at the source depth, for example 1023 for a 10-bit picture, used to
        // rescale alpha to the output ceiling.
        int alphaMax = (1 << planes.depth) - 1;

        // Passes the height and a cost estimate of 400 per pixel to pick the band count.
        int bands = ParallelBands.bands(height, 400L * width * height);
        ParallelBands.run(bands, band -> {
            // Per-band buffers: `rgb` holds one row as three planar runs (all R, then all G, then
            // all B, each `width` long), so bands never write to a shared buffer.
            double[] rgb = new double[3 * width];
            Scratch scratch = reader.scratch();
            // A band ends where the next band starts, so the bands together cover rows
            // `0..height`.
            int last = ParallelBands.start(band + 1, bands, height);
            for (int row = ParallelBands.start(band, bands, height); row < last; row++) {
                reader.row(row, rgb, scratch);
                // `stride` counts array elements per output row, and each pixel takes 4
                // consecutive elements.
                int o = row * stride;
                for (int x = 0; x < width; x++, o += 4) {
                    int r = quantize(rgb[x], max);
                    int g = quantize(rgb[width + x], max);
                    int b = quantize(rgb[2 * width + x], max);
                    // The alpha index uses the alpha plane's own stride. For example, 10-bit alpha
                    // 1023 rescales to 255 for bytes. Without an alpha plane every pixel gets the
                    // opaque ceiling.
                    int a = planes.hasAlpha
                            ? DeepColor.rescale(planes.alpha(row * planes.alphaStride + x),
                            alphaMax, max)
                            : max;
                    // Only the array matching the output depth is written. The bytes array is used
                    // only when out16 is null.
                    if (out16 != null) {
                        // Casting 65535 to short stores -1, which reads back as 65535 when masked
                        // with `0xFFFF`.
                        out16[o] = (short) r;
                        out16[o + 1] = (short) g;
                        out16[o + 2] = (short) b;
                        out16[o + 3] = (short) a;
                    } else {
                        out8[o] = (byte) r;
                        out8[o + 1] = (byte) g;
                        out8[o + 2] = (byte) b;
                        out8[o + 3] = (byte) a;
                    }
                }
            }
        });
    }

    /// Rounds a 0..1 signal to the nearest integer code, clamped to `0..max`.
    private static int quantize(double signal, int max) {
        // Worked values at max 255: 0.5 gives 127.5, which rounds to 128. A signal of -0.1 clamps
        // to 0, and 1.2 clamps to 255.
        return (int) Math.round(Math.clamp(signal * max, 0.0, max));
    }

    /// Sample access to the planes of a supported planar picture, 8 or 16 bits.
    private static final class Planes {
        private final byte[] y8;
        private final byte[] u8;
        private final byte[] v8;
        private final byte[] a8;
        private final short[] y16;
        private final short[] u16;
        private final short[] v16;
        private final short[] a16;
        private final int width;
        private final int height;
        private final int yStride;
        private final int uvStride;
        private final int alphaStride;
        private final int chromaWidth;
        private final int chromaHeight;
        private final int depth;
        private final boolean hasAlpha;
        private final ChromaFormat format;
        private final ColorInfo color;

        /**
         * Exactly one sample family is filled: the 8-bit arrays for `YuvPicture` or the 16-bit
         * arrays for `Yuv16Picture`, with the other family left null. The accessors choose their
         * family by testing for null. Depth is fixed at 8 for bytes and taken from `bitDepth()`
         * for shorts. Any other picture type throws.
         */
        Planes(Picture picture) {
            switch (picture) {
                case YuvPicture yuv -> {
                    this.y8 = yuv.y();
                    this.u8 = yuv.u();
                    this.v8 = yuv.v();
                    this.a8 = yuv.alpha();
                    this.a16 = this.v16 = this.u16 = this.y16 = null;
                    this.yStride = yuv.yStride();
                    this.uvStride = yuv.uvStride();
                    this.alphaStride = yuv.alphaStride();
                    this.chromaWidth = yuv.chromaWidth();
                    this.chromaHeight = yuv.chromaHeight();
                    this.depth = 8;
                    this.format = yuv.chromaFormat();
                    this.color = yuv.color();
                }
                case Yuv16Picture yuv -> {
                    this.y16 = yuv.y();
                    this.u16 = yuv.u();
                    this.v16 = yuv.v();
                    this.a16 = yuv.alpha();
                    this.a8 = this.v8 = this.u8 = this.y8 = null;
                    this.yStride = yuv.yStride();
                    this.uvStride = yuv.uvStride();
                    this.alphaStride = yuv.alphaStride();
                    this.chromaWidth = yuv.chromaWidth();
                    this.chromaHeight = yuv.chromaHeight();
                    this.depth = yuv.bitDepth();
                    this.format = yuv.chromaFormat();
                    this.color = yuv.color();
                }
                default ->
                        throw new IllegalArgumentException("not a planar picture: " + picture);
            }
            this.width = picture.width();
            this.height = picture.height();
            // Alpha is present exactly when the chosen family has an alpha array.
            this.hasAlpha = a8 != null || a16 != null;
        }

        int y(int i) {
            // The masks read Java's signed samples as unsigned codes: byte -1 becomes 255, and
            // short -1 becomes 65535.
            return y8 != null ? y8[i] & 0xFF : y16[i] & 0xFFFF;
        }

        int u(int i) {
            return u8 != null ? u8[i] & 0xFF : u16[i] & 0xFFFF;
        }

        int v(int i) {
            return v8 != null ? v8[i] & 0xFF : v16[i] & 0xFFFF;
        }

        int alpha(int i) {
            return a8 != null ? a8[i] & 0xFF : a16[i] & 0xFFFF;
        }
    }

    /// Per-row decoder: chroma upsampling plus a decode to RGB signals. The horizontal
    /// chroma positions are computed once at construction.
    private static final class Reader {

        private final Planes planes;
        private final Codec codec;
        private final boolean nearest;
        private final int[] left;
        private final int[] right;
        private final double[] fraction;

        Reader(Planes planes, ChromaUpsampling upsampling) {
            this.planes = planes;
            this.codec = new Codec(planes.color, planes.depth);
            // Nearest sampling is used when requested, and also forced for horizontally halved
            // chroma that has at most two columns.
            this.nearest = upsampling == ChromaUpsampling.NEAREST
                    || planes.format.shiftX() == 1 && planes.chromaWidth <= 2;
            int width = planes.width;
            this.left = new int[width];
            this.right = new int[width];
            this.fraction = new double[width];
            ChromaFormat format = planes.format;
            if (format.hasChroma()) {
                for (int x = 0; x < width; x++) {
                    if (nearest || format.shiftX() == 0) {
                        // Nearest column: `x >> shiftX`, clamped to the last chroma column. For
                        // example, with shiftX 1, x = 5 maps to column 2.
                        left[x] = right[x] = Math.min(x >> format.shiftX(),
                                planes.chromaWidth - 1);
                    } else {
                        // Midpoint rule, chroma sites at the centres of luma groups
                        double position = (x + 0.5) / (1 << format.shiftX()) - 0.5;
                        // Worked cases with shiftX 1: x = 0 gives position -0.25, so left is
                        // clamped to 0 and the fraction is 0. x = 3 gives position 1.25, so left
                        // is 1, right is 2 and the fraction is 0.25. At the right edge, right is
                        // clamped and equals left.
                        int floor = (int) Math.floor(position);
                        this.left[x] = Math.clamp(floor, 0, planes.chromaWidth - 1);
                        this.right[x] = Math.min(planes.chromaWidth - 1, this.left[x] + 1);
                        this.fraction[x] = position < 0 ? 0 : position - floor;
                    }
                }
            }
        }

        /// Decoding workspace outliving every row of a band.
        Scratch scratch() {
            // At least one element, which guards a chroma width of zero.
            int length = Math.max(1, planes.chromaWidth);
            return new Scratch(new double[length], new double[length], new double[3],
                    new int[3]);
        }

        /// Decodes one luma row into full-range RGB signals: 0 black and 1 white,
        /// no transfer applied.
        void row(int row, double[] out, Scratch scratch) {
            int width = planes.width;
            int lumaRow = row * planes.yStride;
            ChromaFormat format = planes.format;
            double[] rgb = scratch.pixel();
            int[] exact = scratch.ints();

            // Without chroma, each luma code is decoded with both chroma inputs set to the codec's
            // neutral code.
            if (!format.hasChroma()) {
                double neutral = codec.neutral();
                for (int x = 0; x < width; x++) {
                    codec.decode(planes.y(lumaRow + x), neutral, neutral, rgb, exact);
                    out[x] = rgb[0];
                    out[width + x] = rgb[1];
                    out[2 * width + x] = rgb[2];
                }
                return;
            }

            int chromaHeight = planes.chromaHeight;
            int top;
            int bottom;
            double weight;
            if (nearest || format.shiftY() == 0) {
                // Nearest chroma row: `row >> shiftY`, clamped to the last chroma row.
                top = bottom = Math.min(row >> format.shiftY(), chromaHeight - 1);
                weight = 0;
            } else {
                // Same midpoint rule as the horizontal case: with shiftY 1, row 2 gives position
                // 0.75, so top is 0, bottom is 1 and the weight is 0.75. Rows above the first
                // chroma site get weight 0.
                double position = (row + 0.5) / (1 << format.shiftY()) - 0.5;
                int floor = (int) Math.floor(position);
                top = Math.clamp(floor, 0, chromaHeight - 1);
                bottom = Math.min(chromaHeight - 1, top + 1);
                weight = position < 0 ? 0 : position - floor;
            }
            // The vertical blend runs once per chroma column, not once per pixel
            double[] cbRow = scratch.cb();
            double[] crRow = scratch.cr();
            // The blended rows keep fractional codes as doubles, so the horizontal pass
            // interpolates unrounded values.
            for (int c = 0; c < planes.chromaWidth; c++) {
                int u0 = planes.u(top * planes.uvStride + c);
                int u1 = planes.u(bottom * planes.uvStride + c);
                int v0 = planes.v(top * planes.uvStride + c);
                int v1 = planes.v(bottom * planes.uvStride + c);
                cbRow[c] = u0 + (u1 - u0) * weight;
                crRow[c] = v0 + (v1 - v0) * weight;
            }

            for (int x = 0; x < width; x++) {
                int l = left[x];
                int r = right[x];
                double f = fraction[x];
                // Horizontal blend between the precomputed neighbours. When nearest sampling is
                // used, left equals right and the fraction is 0.
                double cb = cbRow[l] + (cbRow[r] - cbRow[l]) * f;
                double cr = crRow[l] + (crRow[r] - crRow[l]) * f;
                codec.decode(planes.y(lumaRow + x), cb, cr, rgb, exact);
                out[x] = rgb[0];
                out[width + x] = rgb[1];
                out[2 * width + x] = rgb[2];
            }
        }
    }

    /// One band workspace, allocated once instead of per row.
    private record Scratch(double[] cb, double[] cr, double[] pixel, int[] ints) {}

    /// A YCbCr triple → full-range RGB signals decoder for one colour description.
    private static final class Codec {

        private final YcbcrModel model;
        private final MatrixCoefficients matrix;
        private final ColorRange range;
        private final int depth;
        private final int rgbDepth;
        private final double[] scale = new double[3];
        private final double[] offset = new double[3];

        Codec(ColorInfo color, int depth) {
            this.matrix = color.matrix().effective();
            this.range = color.range();
            this.depth = depth;
            // On the YCgCo-R path the model stays null and the scales stay zero. Only the chroma
            // offsets are set, to half the code range: 512 at depth 10.
            if (YcgcoR.applies(matrix)) {
                this.model = null;
                this.rgbDepth = YcgcoR.rgbDepth(matrix, depth);
                this.offset[1] = this.offset[2] = 1 << (depth - 1);
            } else {
                // On the model path, each component's scale and offset come from the model for
                // this range and depth.
                this.model = YcbcrModel.of(color);
                this.rgbDepth = 0;
                for (int c = 0; c < 3; c++) {
                    this.scale[c] = model.scale(c, range, depth);
                    this.offset[c] = model.offset(c, range, depth);
                }
            }
        }

        /// Code of a zero chroma sample, the fill value for missing chroma.
        double neutral() {
            // The chroma offset is the code of zero chroma, for example 128 at 8 bits on the
            // YCgCo-R path.
            return offset[1];
        }

        /// Decodes one code triple into the three RGB signals (0..1).
        void decode(double y, double cb, double cr, double[] out, int[] exact) {
            if (model != null) {
                // Each code is normalised as `(code - offset) / scale` before the model turns the
                // triple into RGB signals.
                model.toRgb((y - offset[0]) / scale[0],
                        (cb - offset[1]) / scale[1],
                        (cr - offset[2]) / scale[2],
                        out);
                return;
            }
            // The integer inverse needs whole codes, so the interpolated chroma is rounded. Luma
            // comes straight from a plane, so the cast loses nothing. The RGB integers written to
            // `exact` are then mapped to signals at `rgbDepth`.
            YcgcoR.inverse((int) y, (int) Math.round(cb), (int) Math.round(cr), depth, rgbDepth,
                    exact);
            for (int c = 0; c < 3; c++) {
                out[c] = YcgcoR.toSignal(exact[c], range, rgbDepth);
            }
        }
    }

}
