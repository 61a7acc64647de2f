package org.drasaria.smalt.image.color;

import java.util.List;

import org.drasaria.smalt.MediaException;

/**
 * Builds the {@link Stage} pipelines of an {@link IccReader} profile, from its lookup tables, its
 * named colors or its matrix and tone curves.
 */
final class ProfileLuts {
    /**
     * Device-to-PCS tags by intent; absolute colorimetric uses the relative colorimetric table.
     */
    private static final String[] DEVICE_TO_PCS = {"A2B0", "A2B1", "A2B2", "A2B1"};
    /**
     * Absolute colorimetric reuses B2A1 here too; the float tables below have a tag of their own
     * for each of the four intents. Every array is indexed by the intent code, so intent must be
     * 0..3.
     */
    private static final String[] PCS_TO_DEVICE = {"B2A0", "B2A1", "B2A2", "B2A1"};
    private static final String[] DEVICE_TO_PCS_FLOAT = {"D2B0", "D2B1", "D2B2", "D2B3"};
    private static final String[] PCS_TO_DEVICE_FLOAT = {"B2D0", "B2D1", "B2D2", "B2D3"};

    /**
     * The profile media white point, or D50 when the profile lacks 'wtpt' or is a display profile
     * older than version 4.
     */
    static double[] mediaWhite(IccReader profile) {
        double[] white = profile.xyz(IccReader.signature("wtpt"));
        if (white == null) {
            return ColorMath.d50();
        }
        // Version 2 display profiles get D50 even when they carry a 'wtpt' tag.
        if (!profile.isVersion4() && profile.deviceClass == IccReader.signature("mntr")) {
            return ColorMath.d50();
        }
        return white;
    }

    /**
     * Whether the profile is a gray profile with a 'kTRC' curve or an RGB profile with colorants and
     * tone curves.
     */
    static boolean isMatrixShaper(IccReader profile) {
        int colorSpace = profile.colorSpace;
        if (colorSpace == IccReader.signature("GRAY")) {
            return profile.has(IccReader.signature("kTRC"));
        }
        if (colorSpace == IccReader.signature("RGB ")) {
            return profile.hasAll("rXYZ", "gXYZ", "bXYZ", "rTRC", "gTRC", "bTRC");
        }
        return false;
    }

    /**
     * Whether the profile has the A2B or B2A table of {@code intent} for the direction. A device link
     * profile matches only the intent in its header.
     */
    static boolean isClut(IccReader profile, int intent, boolean input) {
        // For a device link only the header intent counts; the direction and the tag table are
        // ignored.
        if (profile.deviceClass == IccReader.signature("link")) {
            return profile.intent == intent;
        }
        String[] table = input ? DEVICE_TO_PCS : PCS_TO_DEVICE;
        return profile.has(IccReader.signature(table[intent]));
    }

    /**
     * Whether the profile has an input table for {@code intent} or is a matrix-shaper profile.
     */
    static boolean isIntentSupported(IccReader profile, int intent) {
        return isClut(profile, intent, true) || isMatrixShaper(profile);
    }

    /** Maps device values to PCS values for {@code intent}. */
    static Pipeline input(IccReader profile, int intent) {
        // Rejects link and abstract profiles before the named color branch can run.
        checkClass(profile, true);
        if (profile.deviceClass == IccReader.signature("nmcl")) {
            return namedColors(profile, true);
        }
        int channels = IccReader.channels(profile.colorSpace);
        // The float table is tried first and, unlike in deviceLink, has no intent 0 fallback.
        int floatTable = IccReader.signature(DEVICE_TO_PCS_FLOAT[intent]);
        if (profile.has(floatTable)) {
            Pipeline pipeline = floatLut(profile, floatTable, channels, 3);
            // The mpet table is wrapped in Lab or XYZ conversions on each side; other spaces get
            // no stage.
            normalizeInput(pipeline, profile.colorSpace);
            normalizeOutput(pipeline, profile.pcs);
            return pipeline;
        }
        int table = IccReader.signature(DEVICE_TO_PCS[intent]);
        if (!profile.has(table)) {
            // A missing intent table falls back to the intent 0 table.
            table = IccReader.signature(DEVICE_TO_PCS[0]);
        }
        if (profile.has(table)) {
            Pipeline pipeline = profile.lut(table);
            checkChannels(pipeline, channels, 3, table);
            // Only 'mft2' tables with a Lab PCS need the version 2 to version 4 Lab conversion.
            if (profile.typeOf(table) == IccReader.signature("mft2")
                    && profile.pcs == IccReader.signature("Lab ")) {
                if (profile.colorSpace == IccReader.signature("Lab ")) {
                    // 'mft2' tables use the version 2 Lab encoding on both sides.
                    pipeline.prepend(Stage.Matrix.labV4ToV2());
                }
                return pipeline.append(Stage.Matrix.labV2ToV4());
            }
            return pipeline;
        }
        // Any non-gray space without tables goes to rgbInput, which throws Malformed if a colorant
        // or curve tag is missing.
        if (profile.colorSpace == IccReader.signature("GRAY")) {
            return grayInput(profile);
        }
        return rgbInput(profile);
    }

    /** Maps PCS values to device values for {@code intent}. */
    static Pipeline output(IccReader profile, int intent) {
        checkClass(profile, false);
        int channels = IccReader.channels(profile.colorSpace);
        int floatTable = IccReader.signature(PCS_TO_DEVICE_FLOAT[intent]);
        if (profile.has(floatTable)) {
            Pipeline pipeline = floatLut(profile, floatTable, 3, channels);
            normalizeInput(pipeline, profile.pcs);
            normalizeOutput(pipeline, profile.colorSpace);
            return pipeline;
        }
        int table = IccReader.signature(PCS_TO_DEVICE[intent]);
        if (!profile.has(table)) {
            table = IccReader.signature(PCS_TO_DEVICE[0]);
        }
        if (profile.has(table)) {
            Pipeline pipeline = profile.lut(table);
            checkChannels(pipeline, 3, channels, table);
            boolean labPcs = profile.pcs == IccReader.signature("Lab ");
            // With a Lab PCS, every CLUT stage of the table is replaced by its trilinear form.
            if (labPcs) {
                List<Stage> stages = pipeline.stages();
                for (int i = 0; i < stages.size(); i++) {
                    if (stages.get(i) instanceof Stage.Clut clut) {
                        stages.set(i, clut.trilinear());
                    }
                }
            }
            // The PCS side is Lab here, so the input conversion is always prepended.
            if (profile.typeOf(table) == IccReader.signature("mft2") && labPcs) {
                // 'mft2' tables use the version 2 Lab encoding on both sides.
                pipeline.prepend(Stage.Matrix.labV4ToV2());
                if (profile.colorSpace == IccReader.signature("Lab ")) {
                    pipeline.append(Stage.Matrix.labV2ToV4());
                }
            }
            return pipeline;
        }
        if (profile.colorSpace == IccReader.signature("GRAY")) {
            return grayOutput(profile);
        }
        return rgbOutput(profile);
    }

    /**
     * Maps the color space of a device link or named color profile to its connection space with the
     * profile's own tables, falling back to the intent 0 tables.
     */
    static Pipeline deviceLink(IccReader profile, int intent) {
        if (profile.deviceClass == IccReader.signature("nmcl")) {
            return namedColors(profile, false);
        }
        int inputs = IccReader.channels(profile.colorSpace);
        int outputs = IccReader.channels(profile.pcs);
        // channels() gives 0 for a space it does not know; that is rejected here rather than in
        // checkChannels.
        if (outputs == 0) {
            throw new MediaException.Malformed(
                    "ICC profile with unknown output space " + IccReader.name(profile.pcs)
            );
        }
        int floatTable = IccReader.signature(DEVICE_TO_PCS_FLOAT[intent]);
        if (!profile.has(floatTable)) {
            // Unlike input and output, the float table also falls back to intent 0.
            floatTable = IccReader.signature(DEVICE_TO_PCS_FLOAT[0]);
        }
        if (profile.has(floatTable)) {
            Pipeline pipeline = floatLut(profile, floatTable, inputs, outputs);
            normalizeInput(pipeline, profile.colorSpace);
            normalizeOutput(pipeline, profile.pcs);
            return pipeline;
        }
        int table = IccReader.signature(DEVICE_TO_PCS[intent]);
        if (!profile.has(table)) {
            table = IccReader.signature(DEVICE_TO_PCS[0]);
        }
        if (!profile.has(table)) {
            throw new MediaException.Malformed("ICC profile of class " + IccReader.name(profile.deviceClass)
                    + " has no A2B0 or D2B0 table");
        }
        Pipeline pipeline = profile.lut(table);
        checkChannels(pipeline, inputs, outputs, table);
        int lab = IccReader.signature("Lab ");
        // A Lab connection space switches the CLUTs to trilinear interpolation, as in output.
        if (profile.pcs == lab) {
            List<Stage> stages = pipeline.stages();
            for (int i = 0; i < stages.size(); i++) {
                if (stages.get(i) instanceof Stage.Clut clut) {
                    stages.set(i, clut.trilinear());
                }
            }
        }
        if (profile.typeOf(table) == IccReader.signature("mft2")) {
            // 'mft2' tables use the version 2 Lab encoding on either Lab side.
            if (profile.colorSpace == lab) {
                pipeline.prepend(Stage.Matrix.labV4ToV2());
            }
            if (profile.pcs == lab) {
                pipeline.append(Stage.Matrix.labV2ToV4());
            }
        }
        return pipeline;
    }

    /**
     * Maps a named color index to its PCS values when {@code connectionSpace} is set, otherwise to
     * its device coordinates.
     */
    private static Pipeline namedColors(IccReader profile, boolean connectionSpace) {
        IccReader.NamedColors colors = profile.namedColors();
        if (colors == null) {
            throw new MediaException.Malformed("ICC named color profile lacks the ncl2 tag");
        }
        int lab = IccReader.signature("Lab ");
        if (connectionSpace) {
            // One input channel (the color index) maps to three PCS values.
            Pipeline pipeline = new Pipeline(1, 3).append(new Stage.NamedColor(3, colors.pcs()));
            if (profile.pcs == lab) {
                pipeline.append(Stage.Matrix.labV2ToV4());
            }
            return pipeline;
        }
        int channels = IccReader.channels(profile.colorSpace);
        // Device coordinates must match the channel count of the profile color space.
        if (colors.devices() != channels) {
            throw new MediaException.Malformed(
                    "ICC named colors have " + colors.devices() + " device coordinates for a "
                            + channels + "-channel color space"
            );
        }
        Pipeline pipeline = new Pipeline(1, channels)
                .append(new Stage.NamedColor(channels, colors.device()));
        if (profile.colorSpace == lab) {
            pipeline.append(Stage.Matrix.labV2ToV4());
        }
        return pipeline;
    }

    /**
     * Reads a float ('mpet') table and checks its channel counts.
     */
    private static Pipeline floatLut(IccReader profile, int table, int inputs, int outputs) {
        int type = profile.typeOf(table);
        // A tag of another type is an error here, not a reason to fall back to the A2B or B2A
        // tables.
        if (type != IccReader.signature("mpet")) {
            throw new MediaException.Malformed("ICC tag " + IccReader.name(table) + " has type "
                    + IccReader.name(type) + ", expected mpet");
        }
        Pipeline pipeline = profile.lut(table);
        checkChannels(pipeline, inputs, outputs, table);
        return pipeline;
    }

    private static void normalizeInput(Pipeline pipeline, int space) {
        if (space == IccReader.signature("Lab ")) {
            pipeline.prepend(Stage.Matrix.toLabFloat());
        } else if (space == IccReader.signature("XYZ ")) {
            pipeline.prepend(Stage.Matrix.toXyzFloat());
        }
    }

    private static void normalizeOutput(Pipeline pipeline, int space) {
        if (space == IccReader.signature("Lab ")) {
            pipeline.append(Stage.Matrix.fromLabFloat());
        } else if (space == IccReader.signature("XYZ ")) {
            pipeline.append(Stage.Matrix.fromXyzFloat());
        }
    }

    /**
     * Rejects device link and abstract profiles in either direction and named color profiles as
     * output.
     */
    private static void checkClass(IccReader profile, boolean input) {
        int deviceClass = profile.deviceClass;
        if (deviceClass == IccReader.signature("link")
                || deviceClass == IccReader.signature("abst")
                || !input && deviceClass == IccReader.signature("nmcl")) {
            throw new MediaException.Unsupported("icc", "ICC profile class " + IccReader.name(deviceClass)
                    + " cannot be used in the " + (input ? "input" : "output") + " direction");
        }
    }

    /**
     * Checks the totals, then walks the stages so each one takes exactly the previous one's
     * outputs. An empty stage list passes only when inputs equal outputs.
     */
    private static void checkChannels(Pipeline pipeline, int inputs, int outputs, int table) {
        if (pipeline.inputs() != inputs || pipeline.outputs() != outputs) {
            throw new MediaException.Malformed("ICC tag " + IccReader.name(table) + " maps "
                    + pipeline.inputs() + " to " + pipeline.outputs() + " channels, expected "
                    + inputs + " to " + outputs);
        }
        // Starts from the pipeline inputs, so the first stage must accept that many channels.
        int channels = inputs;
        for (Stage stage : pipeline.stages()) {
            if (stage.inputs != channels) {
                throw new MediaException.Malformed(
                        "ICC tag " + IccReader.name(table) + " has inconsistent channels");
            }
            channels = stage.outputs;
        }
        if (channels != outputs) {
            throw new MediaException.Malformed(
                    "ICC tag " + IccReader.name(table) + " has inconsistent channels");
        }
    }

    private static ToneCurve requiredCurve(IccReader profile, String tag) {
        ToneCurve curve = profile.curve(IccReader.signature(tag));
        if (curve == null) {
            throw new MediaException.Malformed(
                    "ICC profile without a lookup table lacks the " + tag + " curve");
        }
        return curve;
    }

    /**
     * The red, green and blue colorants as the columns of a row-major 3x3 matrix.
     */
    static double[] colorants(IccReader profile) {
        double[] red = profile.xyz(IccReader.signature("rXYZ"));
        double[] green = profile.xyz(IccReader.signature("gXYZ"));
        double[] blue = profile.xyz(IccReader.signature("bXYZ"));
        if (red == null || green == null || blue == null) {
            throw new MediaException.Malformed("ICC profile without a lookup table lacks a colorant tag");
        }
        return new double[]{
                red[0], green[0], blue[0],
                red[1], green[1], blue[1],
                red[2], green[2], blue[2]
        };
    }

    private static Pipeline grayInput(IccReader profile) {
        ToneCurve gray = requiredCurve(profile, "kTRC");
        Pipeline pipeline = new Pipeline(1, 3);
        if (profile.pcs == IccReader.signature("Lab ")) {
            // The gray curve becomes L; a and b stay neutral.
            ToneCurve neutral = ToneCurve.tabulated(new int[]{0x8080, 0x8080});
            pipeline.append(new Stage.Matrix(1, 3, new double[]{1.0, 1.0, 1.0}, null, Stage.Role.PLAIN));
            pipeline.append(new Stage.Curves(gray, neutral, neutral));
        } else {
            // For an XYZ PCS the curve runs first and the matrix spreads the result into X, Y and
            // Z.
            pipeline.append(new Stage.Curves(gray));
            pipeline.append(new Stage.Matrix(1, 3, new double[]{
                    0.4821073563744564,
                    0.5000076295109483,
                    0.41245629358358127
            }, null, Stage.Role.PLAIN));
        }
        return pipeline;
    }

    /**
     * Applies the tone curves, then the scaled colorant matrix, then converts to Lab for a Lab PCS.
     */
    private static Pipeline rgbInput(IccReader profile) {
        double[] colorants = colorants(profile);
        for (int i = 0; i < colorants.length; i++) {
            // rgbOutput undoes this with the reciprocal 65535 / 32768.
            colorants[i] *= 0.5000076295109483; // 32768 / 65535
        }
        Pipeline pipeline = new Pipeline(3, 3);
        pipeline.append(new Stage.Curves(
                requiredCurve(profile, "rTRC"),
                requiredCurve(profile, "gTRC"),
                requiredCurve(profile, "bTRC")
        ));
        pipeline.append(new Stage.Matrix(colorants, null));
        // The matrix gives XYZ; a Lab PCS needs one more stage.
        if (profile.pcs == IccReader.signature("Lab ")) {
            pipeline.append(new Stage.XyzToLab());
        }
        return pipeline;
    }

    /**
     * Picks L of a Lab PCS or the scaled Y of an XYZ PCS and applies the reversed gray curve.
     */
    private static Pipeline grayOutput(IccReader profile) {
        ToneCurve gray = requiredCurve(profile, "kTRC").reverse();
        Pipeline pipeline = new Pipeline(3, 1);
        // For Lab, L is taken unscaled. For XYZ, Y is multiplied by 65535 / 32768, the same factor
        // rgbOutput uses.
        double[] select = profile.pcs == IccReader.signature("Lab ")
                ? new double[]{1.0, 0, 0}
                : new double[]{0, 1.999969482421875, 0};
        pipeline.append(new Stage.Matrix(3, 1, select, null, Stage.Role.PLAIN));
        pipeline.append(new Stage.Curves(gray));
        return pipeline;
    }

    /**
     * Converts a Lab PCS to XYZ, applies the scaled inverse colorant matrix and the reversed tone
     * curves.
     */
    private static Pipeline rgbOutput(IccReader profile) {
        double[] inverse = ColorMath.invert(colorants(profile));
        // invert gives null for a singular matrix, which cannot be reversed.
        if (inverse == null) {
            throw new MediaException.Malformed("ICC profile has a singular colorant matrix");
        }
        for (int i = 0; i < inverse.length; i++) {
            inverse[i] *= 1.999969482421875; // 65535 / 32768
        }
        Pipeline pipeline = new Pipeline(3, 3);
        // LabToXyz comes first so the inverse matrix always receives XYZ.
        if (profile.pcs == IccReader.signature("Lab ")) {
            pipeline.append(new Stage.LabToXyz());
        }
        pipeline.append(new Stage.Matrix(inverse, null));
        pipeline.append(new Stage.Curves(
                requiredCurve(profile, "rTRC").reverse(),
                requiredCurve(profile, "gTRC").reverse(),
                requiredCurve(profile, "bTRC").reverse()
        ));
        return pipeline;
    }
}
