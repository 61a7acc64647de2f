package org.drasaria.smalt.image.color;

import java.util.List;

import org.drasaria.smalt.MediaException;

/**
 * Links a chain of ICC profiles into one pipeline.
 *
 * <p>For each link the running color space is matched against the next profile's input space, and the PCS
 * conversion for any mismatch between the two is inserted. For ordinary device profiles this gives matrix/LUT
 * to PCS, the media-white or black point adjustment between each pair, then PCS to matrix/LUT. Device links,
 * abstract profiles and named-color profiles contribute their own table.
 */
final class Linker {

    /**
     * The black point reported for version 4 profiles under the perceptual and saturation intents.
     */
    private static final double[] PERCEPTUAL_BLACK = {0.00336, 0.0034731, 0.00287};

    /**
     * One profile in the chain together with the intent it is entered by. A node without a profile stands
     * for a {@code Lab} space of the given version.
     */
    record Node(IccReader profile, int labVersion, int intent, boolean bpc, int preservation) {
        static Node of(IccReader profile, int intent, boolean bpc) {
            return new Node(profile, 0, intent, bpc, 0);
        }

        static Node of(IccReader profile, int intent, boolean bpc, int preservation) {
            return new Node(profile, 0, intent, bpc, preservation);
        }

        static Node lab(int version, int intent) {
            return new Node(null, version, intent, false, 0);
        }

        Node plain(boolean bpcOn) {
            return new Node(profile, labVersion, intent, bpcOn, 0);
        }

        boolean isLab() {
            return profile == null;
        }

        boolean isVersion4() {
            return isLab() ? labVersion >= 4 : profile.isVersion4();
        }

        int colorSpace() {
            return isLab() ? IccReader.signature("Lab ") : profile.colorSpace;
        }

        int pcs() {
            return isLab() ? IccReader.signature("Lab ") : profile.pcs;
        }
    }

    /**
     * Builds the pipeline for a chain of nodes. Unless a node asks for black preservation, BPC is forced off
     * for absolute colorimetric and on for perceptual and saturation into version 4 profiles. The first
     * node's black preservation mode selects how the chain is linked.
     */
    static Pipeline link(List<Node> nodes) {
        // Only the first node's preservation mode selects the linker below; the modes of later
        // nodes only decide whether their BPC flag is overridden.
        var entries = nodes.toArray(Node[]::new);
        var bpc = new boolean[entries.length];
        for (int i = 0; i < entries.length; i++) {
            bpc[i] = entries[i].bpc();
            if (entries[i].preservation() == 0) {
                // Absolute colorimetric (3) already scales by media white in the conversion step,
                // so BPC stays off for it.
                if (entries[i].intent() == 3) bpc[i] = false;
                if ((entries[i].intent() == 0 || entries[i].intent() == 2)
                    && entries[i].isVersion4()) bpc[i] = true;
            }
        }
        var prepared = new Node[entries.length];
        // The prepared nodes carry the resolved BPC flag and a preservation of 0, since every path
        // below receives them in place of the originals.
        for (int i = 0; i < entries.length; i++) prepared[i] = entries[i].plain(bpc[i]);
        return switch (entries[0].preservation()) {
            case 1 -> BlackPreservingIntents.kOnly(prepared);
            case 2 -> BlackPreservingIntents.kPlane(prepared);
            default -> link(prepared);
        };
    }

    static Pipeline link(Node[] nodes) {
        var bpc = new boolean[nodes.length];
        for (int i = 0; i < nodes.length; i++) bpc[i] = nodes[i].bpc();
        int lab = IccReader.signature("Lab ");
        int xyz = IccReader.signature("XYZ ");
        int abst = IccReader.signature("abst");
        int nmcl = IccReader.signature("nmcl");
        int current = nodes[0].colorSpace();
        // The 1, 1 channel counts are placeholders; the real counts are supplied when the pipeline
        // is copied at the end.
        var pipeline = new Pipeline(1, 1);
        for (int i = 0; i < nodes.length; i++) {
            var node = nodes[i];
            int devClass = node.isLab() ? abst : node.profile().deviceClass;
            boolean link = devClass == abst || devClass == IccReader.signature("link");
            // In a longer chain a named-colour profile is handled like a device profile; the check
            // below allows it only at the start.
            boolean named = devClass == nmcl && nodes.length == 1; // a lone named-colour profile only.
            if (devClass == nmcl && i > 0) {
                throw new MediaException.Unsupported("icc", "a named color profile can only start a chain");
            }
            // works out whether this link starts a matrix/LUT stage or continues one.
            boolean start = (i == 0 && !link && !named) || (current != xyz && current != lab);
            int enter;
            int exit;
            if (start || link || named) {
                // A lone named-colour profile exits in its own colour space; everything else
                // entered from the device side exits in its PCS.
                enter = node.colorSpace();
                exit = named ? node.colorSpace() : node.pcs();
            } else {
                enter = node.pcs();
                exit = node.colorSpace();
            }
            if (!compatible(enter, current)) {
                throw new MediaException.Unsupported("icc",
                    "cannot link color space " + IccReader.name(current)
                        + " to " + IccReader.name(enter));
            }
            if (link || named) {
                var lut = node.isLab() ? null : ProfileLuts.deviceLink(node.profile(), node.intent());
                // A Lab node reaches here with no table, so it contributes only the PCS
                // conversion. Only an abstract profile after the first node gets the white or
                // black adjustment; the first node and device links get the identity.
                var adjust = devClass == abst && i > 0
                    ? conversion(nodes, i, bpc[i])
                    : new double[][] {ColorMath.identity(), new double[3]};
                addConversion(pipeline, current, enter, adjust[0], adjust[1]);
                if (lut != null) pipeline.append(lut);
            } else if (start) {
                pipeline.append(ProfileLuts.input(node.profile(), node.intent()));
            } else {
                var lut = ProfileLuts.output(node.profile(), node.intent());
                var adjust = conversion(nodes, i, bpc[i]);
                addConversion(pipeline, current, enter, adjust[0], adjust[1]);
                pipeline.append(lut);
            }
            current = exit;
        }
        // A named-colour chain takes one input channel, the colour index.
        int inputs = nodes[0].isLab() || nodes[0].profile().deviceClass != IccReader.signature("nmcl")
            ? IccReader.channels(nodes[0].colorSpace()) : 1;
        int outputs = IccReader.channels(current);
        // A space with no known channel count cannot size the output, so the chain is rejected
        // here.
        if (outputs == 0) {
            throw new MediaException.Malformed("ICC profile chain ends in unknown color space "
                + IccReader.name(current));
        }
        return pipeline.copy(inputs, outputs);
    }

    /**
     * Works out the color space a chain of profiles ends in. It follows the same decisions as linking —
     * running colour space and device class, which for a named-colour profile depend on whether it stands
     * alone — and builds no table.
     */
    static int exitSpace(List<IccReader> profiles) {
        int lab = IccReader.signature("Lab ");
        int xyz = IccReader.signature("XYZ ");
        int current = profiles.getFirst().colorSpace;
        for (int i = 0; i < profiles.size(); i++) {
            var p = profiles.get(i);
            int devClass = p.deviceClass;
            boolean link = devClass == IccReader.signature("abst") || devClass == IccReader.signature("link");
            if (devClass == IccReader.signature("nmcl")) {
                // a lone named-colour profile works out in its own colour space.
                current = profiles.size() == 1 ? p.colorSpace : p.pcs;
                continue;
            }
            boolean start = (i == 0 && !link) || (current != xyz && current != lab);
            current = start || link ? p.pcs : p.colorSpace;
        }
        return current;
    }

    /**
     * Whether two colour spaces may be linked: equal spaces, CMYK with 4CLR, and XYZ with Lab.
     */
    private static boolean compatible(int a, int b) {
        // The test is symmetric: XYZ to Lab and CMYK to 4CLR are accepted in either order.
        if (a == b) return true;
        int cmyk = IccReader.signature("CMYK");
        int four = IccReader.signature("4CLR");
        int xyz = IccReader.signature("XYZ ");
        int lab = IccReader.signature("Lab ");
        return (a == four && b == cmyk) || (a == cmyk && b == four)
            || (a == xyz && b == lab) || (a == lab && b == xyz);
    }

    /**
     * Returns an affine {@code {matrix, offset}} — a multiply by the 3×3 matrix and an add of the offset —
     * applied between the previous node's output and the node at {@code i}: media-white scaling for absolute
     * colorimetric, black point compensation when BPC is on, identity otherwise. The offset is divided by
     * the XYZ encoding range of the pipeline.
     */
    private static double[][] conversion(Node[] nodes, int i, boolean bpcOn) {
        var matrix = ColorMath.identity();
        var c = new double[3];
        int intent = nodes[i].intent();
        if (intent == 3) {
            // Scale from the source media white to the destination media white.
            double[] srcWhite = mediaWhite(nodes[i - 1]);
            double[] dstWhite = mediaWhite(nodes[i]);
            matrix = new double[] {srcWhite[0] / dstWhite[0], 0, 0, 0, srcWhite[1] / dstWhite[1], 0, 0, 0,
                srcWhite[2] / dstWhite[2]};
        } else if (bpcOn) {
            // Map the source black onto the destination black on the D50-anchored axis, keeping white.
            double[] src = detectBlackPoint(nodes[i - 1], intent);
            double[] dst = detectDestinationBlackPoint(nodes[i], intent);
            // Equal black points keep the identity, which addConversion then skips entirely.
            if (src[0] != dst[0] || src[1] != dst[1] || src[2] != dst[2]) {
                double[] d50 = ColorMath.d50();
                for (int k = 0; k < 3; k++) {
                    double scale = src[k] - d50[k];
                    // k << 2 picks the diagonal: 0, 4 and 8 in the row-major 3×3. The map sends
                    // src to dst and D50 to itself; with X src 0, dst 0.0034 and D50 0.9642, the
                    // scale is 0.99647 and the offset is 0.0034.
                    matrix[k << 2] = (dst[k] - d50[k]) / scale;
                    c[k] = -d50[k] * (dst[k] - src[k]) / scale;
                }
            }
        }
        // 1.999969482421875 is 1 + 32767/32768, the top of the 16-bit XYZ encoding; an offset of
        // 0.0034 becomes about 0.0017.
        for (int k = 0; k < 3; k++) c[k] /= 1.999969482421875;
        return new double[][] {matrix, c};
    }

    /**
     * Returns a node's media white; a {@code Lab} node has D50.
     */
    private static double[] mediaWhite(Node node) {
        return node.isLab() ? ColorMath.d50() : ProfileLuts.mediaWhite(node.profile());
    }

    /**
     * Appends the stages that carry the running PCS into the next input space, applying the affine
     * adjustment unless it is an identity.
     */
    private static void addConversion(Pipeline pipeline, int current, int next, double[] matrix, double[] offset) {
        int lab = IccReader.signature("Lab ");
        int xyz = IccReader.signature("XYZ ");
        boolean identity = isEmptyLayer(matrix, offset);
        if (current == xyz) {
            if (next == xyz) {
                if (!identity) pipeline.append(new Stage.Matrix(matrix, offset));
            } else if (next == lab) {
                if (!identity) pipeline.append(new Stage.Matrix(matrix, offset));
                pipeline.append(new Stage.XyzToLab());
            } else {
                throw new MediaException.Unsupported("icc", "cannot link XYZ to " + IccReader.name(next));
            }
        } else if (current == lab) {
            if (next == xyz) {
                pipeline.append(new Stage.LabToXyz());
                if (!identity) pipeline.append(new Stage.Matrix(matrix, offset));
            } else if (next == lab) {
                // The affine works in XYZ, so a non-identity Lab-to-Lab adjustment goes out to XYZ
                // and back; an identity adds no stages.
                if (!identity) {
                    pipeline.append(new Stage.LabToXyz());
                    pipeline.append(new Stage.Matrix(matrix, offset));
                    pipeline.append(new Stage.XyzToLab());
                }
            } else {
                throw new MediaException.Unsupported("icc", "cannot link L*a*b* to " + IccReader.name(next));
            }
        } else if (current != next) {
            throw new MediaException.Unsupported("icc",
                "cannot link " + IccReader.name(current) + " to " + IccReader.name(next));
        }
    }

    /**
     * Summed absolute difference from the identity. A BPC offset of 0.0034 alone exceeds 0.002, so
     * real adjustments are kept.
     */
    private static boolean isEmptyLayer(double[] matrix, double[] offset) {
        double error = 0.0;
        double[] identity = ColorMath.identity();
        for (int k = 0; k < 9; k++) error += Math.abs(matrix[k] - identity[k]);
        for (int k = 0; k < 3; k++) error += Math.abs(offset[k]);
        return error < 0.002;
    }

    /**
     * Returns a profile's detected black point as XYZ — not {@code null}. A profile with no detectable black
     * returns zero.
     */
    static double[] detectBlackPoint(Node node, int intent) {
        double[] black = blackPoint(node, intent);
        return black == null ? new double[3] : black;
    }

    /**
     * Returns the black point XYZ, or {@code null} when none can be determined. {@code Lab} nodes, device
     * links, abstract and named-color profiles always return {@code null}.
     */
    private static double[] blackPoint(Node node, int intent) {
        if (node.isLab() || !isDeviceProfile(node.profile())) return null;
        var profile = node.profile();
        // Absolute colorimetric and any other intent have no black point here.
        if (intent != 0 && intent != 1 && intent != 2) return null;
        if (profile.isVersion4() && (intent == 0 || intent == 2)) {
            if (ProfileLuts.isMatrixShaper(profile)) {
                // matrix-shaper profiles take the black of their darkest colorant, relative colorimetric.
                return blackPointAsDarkerColorant(profile, 1);
            }
            // A clone is returned, so callers may modify the result without changing the shared
            // constant.
            return PERCEPTUAL_BLACK.clone();
        }
        if (intent == 1) {
            // printer CMYK profiles take their black from the perceptual round trip.
            if (profile.deviceClass == IccReader.signature("prtr")
                && profile.colorSpace == IccReader.signature("CMYK")) {
                return blackPointUsingPerceptualBlack(profile);
            }
            return blackPointAsDarkerColorant(profile, intent);
        }
        return blackPointAsDarkerColorant(profile, intent);
    }

    /**
     * Whether a profile is a plain device profile, excluding device links, abstract profiles and named-color
     * profiles.
     */
    private static boolean isDeviceProfile(IccReader profile) {
        int devClass = profile.deviceClass;
        return devClass != IccReader.signature("link")
            && devClass != IccReader.signature("abst")
            && devClass != IccReader.signature("nmcl");
    }

    // Returns the destination-side black point. GRAY, RGB and CMYK table profiles are measured through a Lab
    // round trip of the profile; other profiles fall back to the source-side detection.
    static double[] detectDestinationBlackPoint(Node node, int intent) {
        // Unlike blackPoint, every no-result case here returns a zero array, never null.
        if (node.isLab() || !isDeviceProfile(node.profile())) return new double[3];
        var profile = node.profile();
        if (intent != 0 && intent != 1 && intent != 2) return new double[3];
        if (profile.isVersion4() && (intent == 0 || intent == 2)) {
            if (ProfileLuts.isMatrixShaper(profile)) {
                // black of the darkest colorant, relative colorimetric.
                double[] xyz = blackPointAsDarkerColorant(profile, 1);
                return xyz == null ? new double[3] : xyz;
            }
            return PERCEPTUAL_BLACK.clone();
        }
        int space = profile.colorSpace;
        if (!ProfileLuts.isClut(profile, intent, false)
            || (space != IccReader.signature("GRAY") && space != IccReader.signature("RGB ")
            && space != IccReader.signature("CMYK"))) return detectBlackPoint(node, intent);
        // start from the source black for relative colorimetric and from a neutral black otherwise.
        double[] initialLab;
        if (intent == 1) {
            double[] detected = blackPoint(node, intent);
            if (detected == null) return new double[3];
            initialLab = ColorMath.xyzToLab(detected);
        } else {
            initialLab = new double[3];
        }
        // The Lab ramp runs L* from 0 to 100 in 256 steps, so i = 51 gives L* 20. a* and b* are
        // held at the starting black, clamped to ±50.
        var roundTrip = roundTrip(profile, intent);
        var ramp = new double[256];
        var roundTripped = new double[256];
        for (int i = 0; i < 256; i++) {
            var lab = new double[] {
                i * 100.0 / 255.0, Math.min(50.0, Math.max(-50.0, initialLab[1])),
                Math.min(50.0, Math.max(-50.0, initialLab[2]))
            };
            ramp[i] = lab[0];
            roundTripped[i] = evaluateLab(roundTrip, lab)[0];
        }
        // make the round-tripped lightness non-decreasing.
        for (int i = 254; i > 0; i--) roundTripped[i] = Math.min(roundTripped[i], roundTripped[i + 1]);
        // The check is written negated so that a NaN, as well as a flat or inverted round trip,
        // also gives a zero black.
        if (!(roundTripped[0] < roundTripped[255])) return new double[3];
        double outputBlack = roundTripped[0];
        double outputScale = roundTripped[255] - outputBlack;
        if (intent == 1) {
            boolean linear = true;
            for (int i = 0; i < 256; i++) {
                // above the darkest fifth the round trip must stay within 4 L* of the ramp.
                linear &= ramp[i] <= outputBlack + outputScale * 0.2 || Math.abs(ramp[i] - roundTripped[i]) < 4.0;
            }
            // A nearly linear round trip means the source black survives intact, so it is returned
            // unchanged.
            if (linear) {
                return ColorMath.labToXyz(initialLab);
            }
        }
        var normalized = new double[256];
        // Rescaled so the darkest round-tripped L* is 0 and the lightest is 1.
        for (int i = 0; i < 256; i++) normalized[i] = (roundTripped[i] - outputBlack) / outputScale;
        // the range of the normalized ramp that is fitted depends on the intent.
        double low;
        double high;
        // Relative colorimetric fits 10% to 50% of the normalized range, the other intents 3% to
        // 25%.
        if (intent == 1) {
            low = 0.1;
            high = 0.5;
        } else {
            low = 0.03;
            high = 0.25;
        }
        var fitX = new double[256];
        var fitY = new double[256];
        int samples = 0;
        for (int i = 0; i < 256; i++) {
            double y = normalized[i];
            if (y >= low && y < high) {
                fitX[samples] = ramp[i];
                fitY[samples] = normalized[i];
                samples++;
            }
        }
        // Fewer than three points in the window give a zero black.
        if (samples < 3) return new double[3];
        // The fitted zero crossing is the black L*, kept non-negative; the fit keeps the original
        // a* and b*.
        double lightness = Math.max(rootOfQuadraticFit(samples, fitX, fitY), 0.0);
        return ColorMath.labToXyz(new double[] {lightness, initialLab[1], initialLab[2]});
    }

    /**
     * The black point of a profile's darkest colorant, as a neutral XYZ with its L* limited to 0–50, or
     * {@code null} when the intent or colour space is not supported or the profile cannot be linked.
     */
    private static double[] blackPointAsDarkerColorant(IccReader profile, int intent) {
        if (!ProfileLuts.isIntentSupported(profile, intent)) return null;
        int[] black = darkestColorant(profile.colorSpace);
        if (black == null) return null;
        Pipeline clut;
        try {
            // The profile is linked to a version 2 Lab node. A chain that cannot be built means no
            // black point rather than a failure.
            clut = link(java.util.List.of(Node.of(profile, intent, false), Node.lab(2, intent)));
        } catch (MediaException unsupported) {
            return null;
        }
        var input = new float[black.length];
        // 16-bit to unit range: 0xffff becomes 1.0 and 0x8080 becomes exactly 128/255, which is a*
        // or b* 0 in the Lab encoding used here.
        for (int i = 0; i < black.length; i++) input[i] = black[i] / 65535f;
        var lab = new float[3];
        clut.evaluate(input, lab);
        double l = lab[0] * 100.0;
        // An L* above 50 or below 0 is not trusted and is treated as 0.
        if (l > 50.0 || l < 0) l = 0.0;
        return ColorMath.labToXyz(new double[] {l, 0.0, 0.0});
    }

    /**
     * The perceptual black of a printer CMYK profile: the L* of its perceptual round trip of Lab black,
     * clamped to 50. Returns zero without a perceptual intent and {@code null} where the round trip cannot be
     * built.
     */
    private static double[] blackPointUsingPerceptualBlack(IccReader profile) {
        // A profile with no perceptual intent gives a zero black, unlike the null returned when
        // the round trip fails.
        if (!ProfileLuts.isIntentSupported(profile, 0)) return new double[3];
        Pipeline roundTrip;
        try {
            roundTrip = roundTrip(profile, 0);
        } catch (MediaException unsupported) {
            return null;
        }
        double[] lab = evaluateLab(roundTrip, new double[] {0.0, 0.0, 0.0});
        return ColorMath.labToXyz(new double[] {Math.min(lab[0], 50.0), 0.0, 0.0});
    }

    /**
     * Builds the Lab round trip through a profile: Lab into the profile by the given intent, then back out
     * to Lab by relative colorimetric.
     */
    private static Pipeline roundTrip(IccReader profile, int intent) {
        return link(java.util.List.of(
            Node.lab(4, 1),
            Node.of(profile, intent, false),
            Node.of(profile, 1, false),
            Node.lab(4, 1)));
    }

    private static double[] evaluateLab(Pipeline pipeline, double[] lab) {
        var input = new float[] {
            (float) (lab[0] / 100.0), (float) ((lab[1] + 128.0) / 255.0), (float) ((lab[2] + 128.0) / 255.0)
        };
        var output = new float[3];
        pipeline.evaluate(input, output);
        return new double[] {output[0] * 100.0, output[1] * 255.0 - 128.0, output[2] * 255.0 - 128.0};
    }

    /**
     * The darkest colorant of a space as 16-bit values, or {@code null} for anything but GRAY, RGB, Lab, CMYK
     * and CMY.
     */
    private static int[] darkestColorant(int space) {
        return switch (IccReader.name(space)) {
            case "GRAY" -> new int[] {0x0000};
            case "RGB " -> new int[] {0x0000, 0x0000, 0x0000};
            case "Lab " -> new int[] {0x0000, 0x8080, 0x8080};
            case "CMYK" -> new int[] {0xffff, 0xffff, 0xffff, 0xffff};
            case "CMY " -> new int[] {0xffff, 0xffff, 0xffff};
            default -> null;
        };
    }

    /**
     * A least-squares fit of y = c + bx + ax² over the samples through the 3×3 normal equations.
     * The result is the x where the fitted curve reaches zero, limited to an L* of 0 to 50.
     */
    private static double rootOfQuadraticFit(int samples, double[] x, double[] y) {
        if (samples < 4) return 0.0;
        double sx = 0, sx2 = 0, sx3 = 0, sx4 = 0, sy = 0, sxy = 0, sx2y = 0;
        for (int i = 0; i < samples; i++) {
            double v = x[i], w = y[i];
            sx += v;
            sx2 += v * v;
            sx3 += v * v * v;
            sx4 += v * v * v * v;
            sy += w;
            sxy += w * v;
            sx2y += w * v * v;
        }
        var m = new double[] {samples, sx, sx2, sx, sx2, sx3, sx2, sx3, sx4};
        var inverse = ColorMath.invert(m);
        // A singular system, such as all x equal, gives 0.
        if (inverse == null) return 0.0;
        var result = ColorMath.apply(inverse, new double[] {sy, sxy, sx2y});
        double a = result[2];
        double b = result[1];
        double c = result[0];
        if (Math.abs(a) < 1E-10) {
            if (Math.abs(b) < 1E-10) return 0.0;
            return Math.max(0.0, Math.min(50.0, -c / b));
        }
        double disc = b * b - 4.0 * a * c;
        // A curve that never crosses zero gives 0.
        if (disc <= 0) return 0.0;
        double root = (-b + Math.sqrt(disc)) / (2.0 * a);
        return Math.max(0.0, Math.min(50.0, root));
    }
}
