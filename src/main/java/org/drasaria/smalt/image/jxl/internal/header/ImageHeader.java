/*
 * Parses the image header of a JPEG XL codestream from a bit reader into an immutable record. The
 * static read method checks the signature and reads the image size. Unless the all-default flag is
 * set, it then reads orientation, intrinsic and preview sizes, animation timing, bit depth, extra
 * channels, color encoding and tone mapping, and uses fixed defaults for anything skipped. Last it
 * reads the opsin inverse and upsampling weights and checks the tone mapping ranges. Fields sit in
 * the bitstream in a fixed order, so the reads must stay in this sequence.
 */
package org.drasaria.smalt.image.jxl.internal.header;

import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;

/**
 * The JPEG XL image header, starting with the codestream signature.
 */
public record ImageHeader(
        int width,
        int height,
        int orientation,
        int intrinsicWidth,
        int intrinsicHeight,
        int previewWidth,
        int previewHeight,
        Animation animation,
        BitDepth bitDepth,
        boolean modular16Bit,
        List<ExtraChannelInfo> extraChannels,
        boolean xybEncoded,
        ColorEncoding colorEncoding,
        ToneMapping toneMapping,
        OpsinInverse opsinInverse,
        float[] upsampling2,
        float[] upsampling4,
        float[] upsampling8,
        boolean extended
) {

    /**
     * Present only when both the extra-fields flag and the animation flag are set; otherwise read
     * leaves the header's animation null.
     */
    public record Animation(int tpsNumerator, int tpsDenominator, int numLoops, boolean haveTimecodes) {
    }

    public record ToneMapping(float intensityTarget, float minNits, boolean relativeToMaxDisplay, float linearBelow) {

        /**
         * Used when no tone mapping is read or when its own leading default bit is set; these
         * values pass every range check in read.
         */
        public static final ToneMapping DEFAULT = new ToneMapping(255f, 0f, false, 0f);
    }

    /**
     * Stays at DEFAULT unless the default-matrix bit is clear and the image is XYB encoded; the
     * matrix holds nine values and the two bias arrays three each.
     */
    public record OpsinInverse(float[] matrix, float[] opsinBias, float[] quantBias, float quantBiasNumerator) {

        /** The default opsin inverse matrix, opsin bias and quantization bias. */
        public static final OpsinInverse DEFAULT = new OpsinInverse(
                new float[]{
                        11.031567f, -9.866944f, -0.16462299f,
                        -3.2541473f, 4.4187703f, -0.16462299f,
                        -3.6588514f, 2.712923f, 1.9459282f
                },
                new float[]{-0.0037930734f, -0.0037930734f, -0.0037930734f},
                new float[]{0.94534993f, 0.92994547f, 0.9500649f},
                0.145f);
    }

    /** Reads the header, beginning with the 16-bit codestream signature. */
    public static ImageHeader read(JxlBitReader br) {
        if (br.readBits(16) != 0x0AFF) {
            throw new MediaException.Malformed("JPEG XL codestream signature mismatch");
        }

        int[] dims = readSize(br);
        int width = dims[0];
        int height = dims[1];

        // When allDefault is set, extraFields is not read and every field up to the extensions
        // keeps its default; only the size and the matrix and upsampling part still come from the
        // bitstream.
        boolean allDefault = br.readBool();
        boolean extraFields = !allDefault && br.readBool();

        int orientation = 1;
        int intrinsicWidth = 0;
        int intrinsicHeight = 0;
        int previewWidth = 0;
        int previewHeight = 0;
        Animation animation = null;
        if (extraFields) {
            // Three bits give 0..7, so orientation lands in 1..8; the default is 1.
            orientation = 1 + br.readBits(3);
            if (br.readBool()) {
                int[] intrinsic = readSize(br);
                intrinsicWidth = intrinsic[0];
                intrinsicHeight = intrinsic[1];
            }
            if (br.readBool()) {
                int[] preview = readPreviewSize(br);
                previewWidth = preview[0];
                previewHeight = preview[1];
            }
            if (br.readBool()) {
                int tpsNumerator = br.readU32(100, 0, 1000, 0, 1, 10, 1, 30);
                int tpsDenominator = br.readU32(1, 0, 1001, 0, 1, 8, 1, 10);
                int numLoops = br.readU32(0, 0, 0, 3, 0, 16, 0, 32);
                boolean haveTimecodes = br.readBool();
                animation = new Animation(tpsNumerator, tpsDenominator, numLoops, haveTimecodes);
            }
        }

        BitDepth bitDepth = BitDepth.DEFAULT;
        boolean modular16BitBuffers = true;
        List<ExtraChannelInfo> extraChannels = List.of();
        boolean xybEncoded = true;
        ColorEncoding colorEncoding = ColorEncoding.SRGB;
        ToneMapping toneMapping = ToneMapping.DEFAULT;
        boolean extensions = false;
        if (!allDefault) {
            bitDepth = BitDepth.read(br);
            modular16BitBuffers = br.readBool();
            int numExtraChannels = br.readU32(0, 0, 1, 0, 2, 4, 1, 12);
            // The count is capped before the array is allocated, so a corrupt field cannot request
            // a huge array; exactly 256 is still accepted.
            if (numExtraChannels > 256) {
                throw new MediaException.Malformed("too many extra channels: " + numExtraChannels);
            }
            ExtraChannelInfo[] extras = new ExtraChannelInfo[numExtraChannels];
            for (int i = 0; i < numExtraChannels; i++) {
                extras[i] = ExtraChannelInfo.read(br);
            }
            extraChannels = List.of(extras);
            xybEncoded = br.readBool();
            colorEncoding = ColorEncoding.read(br);
            // Tone mapping is in the bitstream only when extra fields were flagged; otherwise the
            // default stands, even for a non-default header.
            if (extraFields) {
                toneMapping = readToneMapping(br);
            }
            extensions = Extensions.skip(br);
        }

        // This flag is read for every header, including all-default ones.
        boolean defaultMatrix = br.readBool();
        OpsinInverse opsinInverse = OpsinInverse.DEFAULT;
        // Unless replaced, these are the UpsamplingWeights arrays themselves, not copies, so such
        // headers share the same array objects.
        float[] upsampling2 = UpsamplingWeights.UP2;
        float[] upsampling4 = UpsamplingWeights.UP4;
        float[] upsampling8 = UpsamplingWeights.UP8;
        if (!defaultMatrix) {
            // Custom opsin inverse data is present only for XYB images; for other images the
            // default is kept and nothing is read.
            if (xybEncoded) {
                opsinInverse = readOpsinInverse(br);
            }
            // Each bit replaces one weight set: bit 0 upsampling2 with 15 values, bit 1
            // upsampling4 with 55, bit 2 upsampling8 with 210; a value of 5 reads 15 and then 210
            // values.
            int customWeights = br.readBits(3);
            if ((customWeights & 1) != 0) {
                upsampling2 = readF16Array(br, 15);
            }
            if ((customWeights & 2) != 0) {
                upsampling4 = readF16Array(br, 55);
            }
            if ((customWeights & 4) != 0) {
                upsampling8 = readF16Array(br, 210);
            }
        }

        // The checks run on whichever tone mapping was chosen, default or read; the negated
        // comparison also rejects NaN.
        if (!(toneMapping.intensityTarget() > 0f)) {
            throw new MediaException.Malformed("invalid intensity target");
        }
        // minNits must lie in [0, intensityTarget]; with a target of 255, a minimum of 300 is
        // rejected.
        if (toneMapping.minNits() < 0f || toneMapping.minNits() > toneMapping.intensityTarget()) {
            throw new MediaException.Malformed("invalid tone mapping minimum");
        }
        // linearBelow must be non-negative and, when relative to the maximum display, at most 1.
        if (toneMapping.linearBelow() < 0f || (toneMapping.relativeToMaxDisplay() && toneMapping.linearBelow() > 1f)) {
            throw new MediaException.Malformed("invalid tone mapping linear threshold");
        }

        return new ImageHeader(width, height, orientation, intrinsicWidth, intrinsicHeight, previewWidth, previewHeight,
                animation, bitDepth, modular16BitBuffers, extraChannels, xybEncoded, colorEncoding, toneMapping,
                opsinInverse, upsampling2, upsampling4, upsampling8, extensions);
    }

    /**
     * Returns {width, height}. The small form reads five bits per dimension and scales by 8, so
     * 0..31 maps to 8..256. A non-zero three-bit ratio derives the width from the height, and then
     * no width bits are read.
     */
    private static int[] readSize(JxlBitReader br) {
        boolean small = br.readBool();
        int height;
        if (small) {
            height = 8 * (1 + br.readBits(5));
        } else {
            height = br.readU32(1, 9, 1, 13, 1, 18, 1, 30);
        }
        int ratio = br.readBits(3);
        int width;
        if (ratio != 0) {
            width = ratioWidth(ratio, height);
        } else if (small) {
            width = 8 * (1 + br.readBits(5));
        } else {
            width = br.readU32(1, 9, 1, 13, 1, 18, 1, 30);
        }
        return new int[]{width, height};
    }

    /**
     * Same layout as readSize but with the preview's own readU32 arguments; the small form
     * multiplies the readU32 result by 8 without adding 1 first.
     */
    private static int[] readPreviewSize(JxlBitReader br) {
        boolean small = br.readBool();
        int height;
        if (small) {
            height = 8 * br.readU32(16, 0, 32, 0, 1, 5, 33, 9);
        } else {
            height = br.readU32(1, 6, 65, 8, 321, 10, 1345, 12);
        }
        int ratio = br.readBits(3);
        int width;
        if (ratio != 0) {
            width = ratioWidth(ratio, height);
        } else if (small) {
            width = 8 * br.readU32(16, 0, 32, 0, 1, 5, 33, 9);
        } else {
            width = br.readU32(1, 6, 65, 8, 321, 10, 1345, 12);
        }
        return new int[]{width, height};
    }

    /**
     * Codes 1..7 give width/height ratios of 1, 1.2, 4/3, 3/2, 16/9, 5/4 and 2, truncated; height
     * 1080 with ratio 5 gives 1920. The height is widened as unsigned, and any result that does
     * not fit an int is rejected.
     */
    private static int ratioWidth(int ratio, int height) {
        long h = height & 0xFFFFFFFFL;
        long w;
        switch (ratio) {
            case 1:
                w = h;
                break;
            case 2:
                w = h * 12 / 10;
                break;
            case 3:
                w = h * 4 / 3;
                break;
            case 4:
                w = h * 3 / 2;
                break;
            case 5:
                w = h * 16 / 9;
                break;
            case 6:
                w = h * 5 / 4;
                break;
            default:
                w = h * 2;
                break;
        }
        if (w > Integer.MAX_VALUE) {
            throw new MediaException.Malformed("JPEG XL image too wide");
        }
        return (int) w;
    }

    /**
     * A leading true bit means defaults, with no further reads; otherwise two readF16 values, a
     * flag and another readF16 value follow in this order.
     */
    private static ToneMapping readToneMapping(JxlBitReader br) {
        if (br.readBool()) {
            return ToneMapping.DEFAULT;
        }
        float intensityTarget = br.readF16();
        float minNits = br.readF16();
        boolean relativeToMaxDisplay = br.readBool();
        float linearBelow = br.readF16();
        return new ToneMapping(intensityTarget, minNits, relativeToMaxDisplay, linearBelow);
    }

    /**
     * A leading true bit keeps the defaults; otherwise 9 matrix values, 3 opsin biases, 3 quant
     * biases and the numerator are read with readF16, 16 values in all.
     */
    private static OpsinInverse readOpsinInverse(JxlBitReader br) {
        if (br.readBool()) {
            return OpsinInverse.DEFAULT;
        }
        float[] matrix = readF16Array(br, 9);
        float[] opsinBias = readF16Array(br, 3);
        float[] quantBias = readF16Array(br, 3);
        float quantBiasNumerator = br.readF16();
        return new OpsinInverse(matrix, opsinBias, quantBias, quantBiasNumerator);
    }

    private static float[] readF16Array(JxlBitReader br, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = br.readF16();
        }
        return values;
    }

    /** Index of the alpha channel in {@link #extraChannels}, or -1 if absent. */
    public int alphaChannel() {
        // Returns the lowest matching index, so when several channels are alpha only the first is
        // reported.
        for (int i = 0; i < extraChannels.size(); i++) {
            if (extraChannels.get(i).isAlpha()) {
                return i;
            }
        }
        return -1;
    }

    public boolean isGray() {
        return colorEncoding.isGray();
    }
}
