package org.drasaria.smalt.image.color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Supplier;

import org.drasaria.smalt.MediaException;

/**
 * Converts pixel values between {@linkplain ColorProfile color profiles}, through a pipeline linked by
 * {@link Linker}, or to and from high-dynamic-range profiles with tone mapping.
 * <p>
 * Transforms are immutable and kept in a small cache keyed by the profile chain and the options, so creating
 * one for the same chain twice may return the same instance.
 */
public final class ColorTransform {
    /**
     * Access-ordered map (third argument true) that drops the least recently used transform once
     * it holds more than 16. Even a get reorders an access-ordered map, so every use must hold the
     * map's monitor.
     */
    private static final Map<List<Object>, ColorTransform> CACHE =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<List<Object>, ColorTransform> eldest) {
                    return size() > 16;
                }
            };

    /**
     * The chain as passed to the constructor. With proofing, the pipeline is built from source,
     * proof, proof, target instead.
     */
    private final List<ColorProfile> profiles;
    private final ColorProfile source;
    private final ColorProfile target;
    private final ColorProfile proof;
    private final ColorTransformOptions options;
    private final ProofingOptions proofing;
    private final RenderingIntent lastIntent;
    private final Linker.Node gamutSource;

    private final Pipeline pipeline;

    private final ColorTransform inner;

    private final int entrySpace;
    private final int exitSpace;
    private final boolean named;
    private final int inputs;
    private final int outputs;

    private volatile ColorEngine engine8;
    private volatile ColorEngine engine16;
    private volatile FloatEngine engineFloat;
    private volatile GamutCheck gamut;
    private final Object lock = new Object();

    private ColorTransform(List<ColorProfile> profiles, ColorProfile proof,
                           ColorTransformOptions options, ProofingOptions proofing) {
        this.profiles = profiles;
        this.source = profiles.getFirst();
        this.target = profiles.getLast();
        this.proof = proof;
        this.options = options;
        this.proofing = proofing;
        // The intent of the last step: the proofing intent when proofing. It decides white fixing
        // and prelinearization in the engine builders.
        this.lastIntent = proofing != null ? proofing.intent() : options.intent();
        var hdrSource = source.hdr();
        var hdrTarget = target.hdr();

        // The linked pipeline serves proofing, chains other than exactly two profiles, and pairs
        // where neither side is high-dynamic-range. A single high-dynamic-range profile also lands
        // here and is rejected by the loop below.
        if (proof != null || profiles.size() != 2 || (hdrSource == null && hdrTarget == null)) {
            this.inner = null;
            var intent = options.intent().code();
            var bpc = options.blackPointCompensation();
            // Numeric codes handed to the linker: 0 none, 1 K only, 2 K plane.
            var preservation = switch (options.blackPreservation()) {
                case NONE -> 0;
                case K_ONLY -> 1;
                case K_PLANE -> 2;
            };
            // The proof profile appears twice, once as an output and once as an input, so the
            // device values are entered and then read back.
            var chain = proof == null ? profiles : List.of(source, proof, proof, target);
            var nodes = new ArrayList<Linker.Node>(chain.size());
            var parsed = new ArrayList<IccReader>(chain.size());
            // Every profile is checked before anything is linked, so a bad chain fails without
            // building a partial pipeline.
            for (var profile : chain) {
                if (profile.hdr() != null) {
                    throw new IllegalArgumentException(proof == null
                            ? "a high-dynamic-range profile can only be converted to or from one other profile"
                            : "a proofing transform cannot hold a high-dynamic-range profile");
                }
                parsed.add(profile.icc());
            }
            if (proof == null) {
                for (var profile : chain) {
                    nodes.add(Linker.Node.of(profile.icc(), intent, bpc, preservation));
                }
            } else {
                // Source into the proof device, back out of it at relative colorimetric (intent 1),
                // then into the target at the proofing intent.
                nodes.add(Linker.Node.of(source.icc(), intent, bpc, preservation));
                nodes.add(Linker.Node.of(proof.icc(), intent, bpc, preservation));
                // These two nodes take no black preservation and never use black point
                // compensation, whatever the options say.
                nodes.add(Linker.Node.of(proof.icc(), 1, false));
                nodes.add(Linker.Node.of(target.icc(), proofing.intent().code(), false));
            }
            // The gamut check starts from the source node.
            this.gamutSource = proofing != null && proofing.gamutCheck() ? nodes.getFirst() : null;
            var linked = Linker.link(nodes);
            // A named-color source keeps its linked pipeline as is. Only other pipelines are
            // simplified.
            this.named = source.icc().deviceClass == IccReader.signature("nmcl");
            if (!named) {
                linked.simplify();
            }
            this.pipeline = linked;
            this.inputs = linked.inputs();
            this.outputs = linked.outputs();
            this.entrySpace = source.icc().colorSpace;
            // The exit space comes from the whole parsed chain, not from the target's colour space
            // alone.
            this.exitSpace = Linker.exitSpace(parsed);
        } else {
            this.pipeline = null;
            this.named = false;
            this.gamutSource = null;
            // Both sides high-dynamic-range: no inner transform, and the engines map three
            // channels to three directly.
            if (hdrSource != null && hdrTarget != null) {
                this.inner = null;
                this.inputs = 3;
                this.outputs = 3;
                this.entrySpace = source.icc().colorSpace;
                this.exitSpace = target.icc().colorSpace;
            } else if (hdrTarget != null) {
                var gamma2 = ColorProfile.parse(IccWriter.rgb("Gamma 2", hdrTarget.red(), hdrTarget.green(),
                        hdrTarget.blue(), hdrTarget.white(), IccWriter.Curve.gamma(2.0)));
                this.inner = create(List.of(source, gamma2), options);
                this.inputs = inner.inputs;
                this.outputs = target.channels();
                this.entrySpace = inner.entrySpace;
                this.exitSpace = target.icc().colorSpace;
            } else {
                var linear = ColorProfile.parse(IccWriter.rgb("Linear", hdrSource.red(), hdrSource.green(),
                        hdrSource.blue(), hdrSource.white(), IccWriter.Curve.gamma(1.0)));
                this.inner = create(List.of(linear, target), options);
                this.inputs = source.channels();
                this.outputs = inner.outputs;
                this.entrySpace = source.icc().colorSpace;
                this.exitSpace = inner.exitSpace;
            }
        }
    }

    /**
     * A transform from {@code source} to {@code target} with default options; cached.
     *
     * @throws MediaException.Unsupported if either profile is not device-to-connection, see
     *                                    {@link #create(ColorProfile, ColorProfile, ColorTransformOptions)}
     */
    public static ColorTransform create(ColorProfile source, ColorProfile target) {
        return create(source, target, ColorTransformOptions.defaults());
    }

    /**
     * A transform from {@code source} to {@code target}, honoring the rendering intent and black point
     * compensation carried by {@code options}; cached.
     *
     * @throws MediaException.Unsupported If either ICC profile is a device-link, an abstract one or a named-color one:
     *                                    those only belong in a chain, use
     *                                    {@link #create(List, ColorTransformOptions)}
     */
    public static ColorTransform create(ColorProfile source, ColorProfile target, ColorTransformOptions options) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(target, "target");
        requireDeviceProfile(source);
        requireDeviceProfile(target);
        return create(List.of(source, target), options);
    }

    private static void requireDeviceProfile(ColorProfile profile) {
        switch (profile.deviceClass()) {
            case DEVICE_LINK, ABSTRACT, NAMED_COLOR -> throw new MediaException.Unsupported("icc",
                    "ICC profile class " + IccReader.name(profile.icc().deviceClass) + " cannot convert between device values and the connection space; " +
                            "chain it with ColorTransform.create(List)");
            default -> {
            }
        }
    }

    /**
     * A transform through {@code profiles}, honoring the rendering intent and black point compensation carried by
     * {@code options}; cached.
     *
     * @throws IllegalArgumentException If the chain is empty, longer than 255 profiles, or holds a
     *                                  high-dynamic-range profile in a chain of more than two
     */
    public static ColorTransform create(List<ColorProfile> profiles, ColorTransformOptions options) {
        // The copy makes the cache key immune to later changes of the caller's list. It is taken
        // before the size check, so the check sees the copy.
        var chain = List.copyOf(profiles);
        Objects.requireNonNull(options, "options");
        if (chain.isEmpty() || chain.size() > 255) {
            throw new IllegalArgumentException("a chain needs 1 to 255 profiles, got " + chain.size());
        }
        // Two requests share a transform only when the chains are equal element by element and the
        // options are equal.
        return cached(List.of(chain, options), () -> new ColorTransform(chain, null, options, null));
    }

    /**
     * A proofing transform from {@code source} to {@code target} that renders as {@code proof}'s device would:
     * through the proof device at the intent of {@code options}, then to the target at the intent of
     * {@code proofing}, with out-of-gamut colors flagged when {@code proofing} asks for a gamut check; cached.
     *
     * @throws MediaException.Unsupported If any of the ICC profiles is a device-link, an abstract one or a
     *                                    named-color one
     * @throws IllegalArgumentException If any of the profiles is high-dynamic-range
     */
    public static ColorTransform create(ColorProfile source, ColorProfile proof, ColorProfile target,
                                        ColorTransformOptions options, ProofingOptions proofing) {
        var chain = List.of(source, target);
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(proofing, "proofing");
        requireDeviceProfile(source);
        requireDeviceProfile(proof);
        requireDeviceProfile(target);
        return cached(List.of(chain, proof, options, proofing),
                () -> new ColorTransform(chain, proof, options, proofing));
    }

    /**
     * The factory runs outside the lock so a slow build does not block other lookups. Two threads
     * may build the same key at once; putIfAbsent keeps the first and both callers get that one.
     */
    private static ColorTransform cached(List<Object> key, Supplier<ColorTransform> factory) {
        synchronized (CACHE) {
            var cached = CACHE.get(key);
            if (cached != null) return cached;
        }
        var transform = factory.get();
        synchronized (CACHE) {
            var cached = CACHE.putIfAbsent(key, transform);
            return cached != null ? cached : transform;
        }
    }

    /**
     * The number of channels an input sample carries.
     */
    public int inputChannels() {
        return inputs;
    }

    /**
     * The number of channels an output sample carries.
     */
    public int outputChannels() {
        return outputs;
    }

    /**
     * The meaning of the input channels: the source profile's colour space.
     */
    public ProfileColorSpace inputColorSpace() {
        return ProfileColorSpace.of(entrySpace);
    }

    /**
     * The meaning of the output channels: the target profile's colour space.
     */
    public ProfileColorSpace outputColorSpace() {
        return ProfileColorSpace.of(exitSpace);
    }

    /**
     * The names and values of the input channels, or an empty list for a named-color source or where
     * the source's colorants do not match the input channel count.
     */
    public List<Colorant> inputColorants() {
        if (named) return List.of();
        var colorants = source.colorants();
        // A count mismatch returns an empty list rather than colorants that would misdescribe the
        // channels.
        return colorants.size() == inputs ? colorants : List.of();
    }

    /**
     * The names and values of the output channels, or an empty list for a Lab or XYZ output or where
     * the target's colorants do not match the output channel count.
     */
    public List<Colorant> outputColorants() {
        if (exitSpace == IccReader.signature("Lab ") || exitSpace == IccReader.signature("XYZ ")) {
            return List.of();
        }
        // A device-link target describes its output channels separately from its input ones.
        var colorants = target.deviceClass() == ProfileClass.DEVICE_LINK
                ? target.outputColorants() : target.colorants();
        return colorants.size() == outputs ? colorants : List.of();
    }

    /**
     * Converts {@code pixels} samples, interleaved 8-bit.
     *
     * @throws IllegalArgumentException If the pixel count is negative, or a stride is shorter than the channel count
     * @throws IndexOutOfBoundsException If a region does not fit its array
     */
    public void transform(byte[] src, int srcOffset, int srcPixelStride,
                          byte[] dst, int dstOffset, int dstPixelStride, int pixels) {
        Objects.requireNonNull(src, "src");
        Objects.requireNonNull(dst, "dst");
        checkBounds(src.length, srcOffset, srcPixelStride, inputs,
                dst.length, dstOffset, dstPixelStride, outputs, pixels);
        // With zero pixels no engine is ever built.
        if (pixels > 0) {
            engine8().apply(src, srcOffset, srcPixelStride, dst, dstOffset, dstPixelStride, pixels);
        }
    }

    /**
     * Converts {@code pixels} samples, interleaved 16-bit.
     *
     * @throws IllegalArgumentException If the pixel count is negative, or a stride is shorter than the channel count
     * @throws IndexOutOfBoundsException If a region does not fit its array
     */
    public void transform(short[] src, int srcOffset, int srcPixelStride,
                          short[] dst, int dstOffset, int dstPixelStride, int pixels) {
        Objects.requireNonNull(src, "src");
        Objects.requireNonNull(dst, "dst");
        checkBounds(src.length, srcOffset, srcPixelStride, inputs,
                dst.length, dstOffset, dstPixelStride, outputs, pixels);
        if (pixels > 0) {
            engine16().apply(src, srcOffset, srcPixelStride, dst, dstOffset, dstPixelStride, pixels);
        }
    }

    /**
     * Converts {@code pixels} samples, interleaved floats.
     *
     * @throws IllegalArgumentException If the pixel count is negative, or a stride is shorter than the channel count
     * @throws IndexOutOfBoundsException If a region does not fit its array
     */
    public void transform(float[] src, int srcOffset, int srcPixelStride,
                          float[] dst, int dstOffset, int dstPixelStride, int pixels) {
        Objects.requireNonNull(src, "src");
        Objects.requireNonNull(dst, "dst");
        checkBounds(src.length, srcOffset, srcPixelStride, inputs,
                dst.length, dstOffset, dstPixelStride, outputs, pixels);
        if (pixels > 0) {
            engineFloat().apply(src, srcOffset, srcPixelStride, dst, dstOffset, dstPixelStride, pixels);
        }
    }

    /**
     * Negative counts and short strides are rejected even when there are zero pixels. Offsets are
     * checked only when at least one pixel is converted.
     */
    private static void checkBounds(int srcLength, int srcOffset, int srcStride, int inputs,
                                    int dstLength, int dstOffset, int dstStride, int outputs,
                                    int pixels) {
        if (pixels < 0) {
            throw new IllegalArgumentException("negative pixel count " + pixels);
        }
        if (srcStride < inputs || dstStride < outputs) {
            throw new IllegalArgumentException("stride smaller than the channel count");
        }
        if (pixels == 0) return;
        // The last pixel starts (pixels - 1) strides in and needs only its channels, not a full
        // stride. For 4 pixels, stride 4, 3 channels at offset 0, the end is 0 + 3 * 4 + 3 = 15.
        // Long arithmetic keeps large counts from overflowing.
        long srcEnd = srcOffset + (long) (pixels - 1) * srcStride + inputs;
        long dstEnd = dstOffset + (long) (pixels - 1) * dstStride + outputs;
        if (srcOffset < 0 || srcEnd > srcLength || dstOffset < 0 || dstEnd > dstLength) {
            throw new IndexOutOfBoundsException("pixels do not fit in the arrays");
        }
    }

    /**
     * Double-checked lazy build: the volatile field is read once into a local, and the engine is
     * built at most once under the lock.
     */
    ColorEngine engine8() {
        var engine = engine8;
        if (engine == null) {
            synchronized (lock) {
                engine = engine8;
                if (engine == null) {
                    engine = pipeline == null ? hdrEngine() : withGamutCheck(build8(pipeline));
                    engine8 = engine;
                }
            }
        }
        return engine;
    }

    ColorEngine engine16() {
        var engine = engine16;
        if (engine == null) {
            synchronized (lock) {
                engine = engine16;
                if (engine == null) {
                    engine = pipeline == null ? hdrEngine() : withGamutCheck(build16(pipeline));
                    engine16 = engine;
                }
            }
        }
        return engine;
    }

    FloatEngine engineFloat() {
        var engine = engineFloat;
        if (engine == null) {
            synchronized (lock) {
                engine = engineFloat;
                if (engine == null) {
                    if (pipeline == null) {
                        engine = hdrFloatEngine();
                    } else {
                        // The gamut check and its alarm are built only when proofing asked for a
                        // gamut check.
                        var check = gamutCheck();
                        engine = new PipelineFloatEngine(pipeline, named ? 3 : PipelineFloatEngine.encoding(entrySpace),
                                PipelineFloatEngine.encoding(exitSpace), check,
                                check == null ? null : proofing.alarm(outputs));
                    }
                    engineFloat = engine;
                }
            }
        }
        return engine;
    }

    /**
     * Lazily built and shared by all three engines. Every caller already holds the lock.
     */
    private GamutCheck gamutCheck() {
        if (gamutSource == null) return null;
        var check = gamut;
        if (check == null) {
            check = GamutCheck.of(gamutSource, proof.icc());
            gamut = check;
        }
        return check;
    }

    private ColorEngine withGamutCheck(ColorEngine engine) {
        var check = gamutCheck();
        return check == null ? engine
                : new GamutAlarmEngine(engine, check, inputs, outputs, proofing.alarm(outputs));
    }

    /**
     * High-dynamic-range engines serve both 8-bit and 16-bit samples, so whichever is already
     * built is reused. Standard-side conversions always go through the inner 16-bit engine, even
     * for 8-bit input.
     */
    private ColorEngine hdrEngine() {
        var built = engine8 != null ? engine8 : engine16;
        if (built != null) return built;
        var hdrSource = source.hdr();
        var hdrTarget = target.hdr();
        if (hdrTarget != null) {
            return hdrSource != null
                    ? (HdrTargetEngine.isIdentity(hdrSource, hdrTarget)
                    ? new IdentityEngine(3) : HdrTargetEngine.fromHigh(hdrSource, hdrTarget, options))
                    : HdrTargetEngine.fromStandard(inner.engine16(), inputs, inner.named, hdrTarget, options);
        }
        return new HdrEngine(hdrSource, inner.engine16(), outputs, options);
    }

    private FloatEngine hdrFloatEngine() {
        var hdrSource = source.hdr();
        var hdrTarget = target.hdr();
        if (hdrTarget != null) {
            return hdrSource != null
                    ? (HdrTargetEngine.isIdentity(hdrSource, hdrTarget)
                    ? new IdentityEngine(3) : HdrTargetEngine.fromHigh(hdrSource, hdrTarget, options))
                    : HdrTargetEngine.fromStandard(inner.engineFloat(), inputs, hdrTarget, options);
        }
        return new HdrEngine(hdrSource, inner.engineFloat(), outputs, options);
    }

    private ColorEngine build8(Pipeline pipeline) {
        // One named-color engine is shared between the 8-bit and 16-bit paths.
        if (named) {
            return engine16 instanceof NamedColorEngine named_
                    ? named_ : new NamedColorEngine(pipeline);
        }
        var stages = pipeline.stages();
        if (stages.isEmpty()) return new IdentityEngine(inputs);
        if (allCurves(stages)) {
            var curves = CurvesEngine.compose(pipeline);
            return CurvesEngine.allLinear(curves)
                    ? new IdentityEngine(inputs) : CurvesEngine.eightBit(curves);
        }
        // The matrix-shaper shortcut applies only to three channels in and three out.
        if (inputs == 3 && outputs == 3) {
            var shaper = matShaper(stages);
            if (shaper != null) return shaper;
        }
        int rgb = IccReader.signature("RGB ");
        if (entrySpace == rgb && exitSpace == rgb) {
            // Prelinearization is tried only between RGB spaces. Its flag is false only for the
            // absolute colorimetric intent.
            var prelinearized = PrelinEngine.of(pipeline,
                    lastIntent != RenderingIntent.ABSOLUTE_COLORIMETRIC);
            if (prelinearized != null) return prelinearized;
        }
        return clut(pipeline);
    }

    private ColorEngine build16(Pipeline pipeline) {
        if (named) {
            return engine8 instanceof NamedColorEngine named_
                    ? named_ : new NamedColorEngine(pipeline);
        }
        var stages = pipeline.stages();
        if (stages.isEmpty()) return new IdentityEngine(inputs);
        if (allCurves(stages)) {
            var curves = CurvesEngine.compose(pipeline);
            return CurvesEngine.allLinear(curves)
                    ? new IdentityEngine(inputs) : CurvesEngine.sixteenBit(curves);
        }
        // The 16-bit path tries a floating-point shaper before any table.
        var shaper = FloatShaperEngine.of(pipeline);
        if (shaper != null) return shaper;
        int rgb = IccReader.signature("RGB ");
        if (entrySpace == rgb && exitSpace == rgb) {
            // Both engines approximate the same pipeline: keep the one with the smaller error on the probes.
            var prelinearized = PrelinEngine.of(pipeline,
                    lastIntent != RenderingIntent.ABSOLUTE_COLORIMETRIC);
            if (prelinearized != null) {
                var plain = clut(pipeline);
                // The reference values come from evaluating the pipeline itself at 16 bits. On
                // equal error the plain table wins, since the comparison is strict.
                var probes = probes();
                var expected = new short[probes.length];
                var in = new int[3];
                var out = new int[3];
                // 729 lattice points plus 2048 random ones make 2777 RGB triples.
                for (int p = 0; p < probes.length / 3; p++) {
                    for (int c = 0; c < 3; c++) in[c] = probes[p * 3 + c] & 0xFFFF;
                    pipeline.evaluate16(in, out);
                    for (int c = 0; c < 3; c++) expected[p * 3 + c] = (short) out[c];
                }
                return error(prelinearized, probes, expected)
                        < error(plain, probes, expected) ? prelinearized : plain;
            }
        }
        return clut(pipeline);
    }

    // A 9-level lattice over the RGB cube plus 2048 pseudo-random points, since the error of a table
    // also lies between its nodes.
    private static short[] probes() {
        int levels = 9;
        int lattice = levels * levels * levels;
        var probes = new short[(lattice + 2048) * 3];
        for (int index = 0; index < lattice; index++) {
            int rest = index;
            for (int c = 2; c >= 0; c--) {
                // Levels are spread over 0 to 65535 with integer division: level 4 gives 4 * 65535
                // / 8 = 32767, level 8 gives 65535. The last channel varies fastest. Values above
                // 32767 wrap to negative shorts and are read back with & 0xFFFF.
                probes[index * 3 + c] = (short) ((rest % levels) * 65535 / (levels - 1));
                rest /= levels;
            }
        }
        // A fixed seed gives the same probes on every call, so the engine choice for a given
        // pipeline is repeatable. The top 16 bits of each step are used.
        long state = 7640891576956012809L;
        for (int i = lattice * 3; i < probes.length; i++) {
            state = state * 6364136223846793005L + 1442695040888963407L;
            probes[i] = (short) (state >>> 48);
        }
        return probes;
    }

    /**
     * Sum of squared differences over unsigned 16-bit values; only its relative size matters.
     */
    private static double error(ColorEngine engine, short[] probes, short[] expected) {
        var out = new short[probes.length];
        engine.apply(probes, 0, 3, out, 0, 3, probes.length / 3);
        double sum = 0;
        for (int i = 0; i < out.length; i++) {
            double difference = (out[i] & 0xFFFF) - (expected[i] & 0xFFFF);
            sum += difference * difference;
        }
        return sum;
    }

    private ColorEngine clut(Pipeline pipeline) {
        // A pipeline that does not fit a table is evaluated stage by stage instead.
        if (!ClutEngine.fits(pipeline)) {
            return new PipelineEngine(pipeline);
        }
        // White is fixed for every intent except absolute colorimetric.
        boolean fixWhite = lastIntent != RenderingIntent.ABSOLUTE_COLORIMETRIC;
        return new ClutEngine(pipeline, entrySpace, exitSpace, fixWhite);
    }

    private static boolean allCurves(List<Stage> stages) {
        for (var stage : stages) {
            if (!(stage instanceof Stage.Curves)) return false;
        }
        return true;
    }

    // Curves, one or two 3x3 matrices, curves: a matrix-shaper engine, or plain curves where the matrix is identity.
    private static ColorEngine matShaper(List<Stage> stages) {
        Stage.Curves first;
        double[] matrix;
        double[] offset;
        Stage.Curves last;
        if (stages.size() == 4 && stages.get(0) instanceof Stage.Curves c1
                && stages.get(1) instanceof Stage.Matrix m1 && stages.get(2) instanceof Stage.Matrix m2
                && stages.get(3) instanceof Stage.Curves c2) {
            // Only the second matrix may carry an offset: folding m1 into m2 keeps m2's offset
            // exact only when m1 adds none.
            if (!isSquare(m1) || !isSquare(m2) || m1.offset != null) return null;
            first = c1;
            matrix = ColorMath.multiply(m2.coefficients, m1.coefficients);
            offset = m2.offset;
            last = c2;
        } else if (stages.size() == 3 && stages.get(0) instanceof Stage.Curves c1
                && stages.get(1) instanceof Stage.Matrix m && stages.get(2) instanceof Stage.Curves c2) {
            if (!isSquare(m)) return null;
            first = c1;
            // Copied so the engine never shares the stage's coefficient array.
            matrix = m.coefficients.clone();
            offset = m.offset;
            last = c2;
        } else {
            return null;
        }
        // The shaper needs exactly three curves before and after the matrix.
        if (first.curves.length != 3 || last.curves.length != 3) return null;
        // An identity matrix without offset reduces the shaper to its two curve sets. The result
        // is an 8-bit curves engine, since only the 8-bit builder calls this.
        if (ColorMath.isIdentity(matrix) && offset == null) {
            var joined = new Pipeline(3, 3).append(first).append(last);
            var curves = CurvesEngine.compose(joined);
            return CurvesEngine.allLinear(curves)
                    ? new IdentityEngine(3) : CurvesEngine.eightBit(curves);
        }
        return new MatShaperEngine(first.curves, matrix, offset, last.curves);
    }

    private static boolean isSquare(Stage.Matrix matrix) {
        return matrix.inputs == 3 && matrix.outputs == 3;
    }

    @Override
    public String toString() {
        var chain = new StringJoiner(" -> ");
        for (var profile : profiles) {
            chain.add(profile.toString());
        }
        if (proof != null) {
            return "ColorTransform[" + chain + ", proof " + proof
                    + ", " + options + ", " + proofing + "]";
        }
        return "ColorTransform[" + chain + ", " + options + "]";
    }
}
