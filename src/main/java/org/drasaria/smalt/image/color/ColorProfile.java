package org.drasaria.smalt.image.color;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.ChromaSiting;
import org.drasaria.smalt.image.Chromaticity;
import org.drasaria.smalt.image.ColorInfo;
import org.drasaria.smalt.image.ColorPrimaries;
import org.drasaria.smalt.image.ColorRange;
import org.drasaria.smalt.image.MasteringDisplay;
import org.drasaria.smalt.image.MatrixCoefficients;
import org.drasaria.smalt.image.TransferCharacteristics;

/// An ICC color profile: the profile bytes together with facts parsed from them.
///
/// Profiles are parsed from raw bytes ([#parse]), built from custom primaries ([#rgb], [#gray]) or built for a CICP
/// signal description ({@link #of(ColorInfo)}). HDR profiles (PQ or HLG) additionally expose a [ColorInfo] through
/// {@link #colorInfo()}.
public final class ColorProfile {

    /**
     * Holder class: the built-in profiles are built on first use of any of them, and class
     * initialization makes that happen once across threads.
     */
    private static final class BuiltIn {
        /// {@code D65} white point.
        private static final double[] D65 = {0.3127, 0.329};

        static final ColorProfile LAB = new ColorProfile(IccWriter.identity("L*a*b* identity", "Lab "));
        static final ColorProfile XYZ = new ColorProfile(IccWriter.identity("XYZ identity", "XYZ "));
        static final ColorProfile SRGB = cicp("sRGB", ColorPrimaries.BT709, IccWriter.Curve.SRGB);
        static final ColorProfile DISPLAY_P3 = cicp("Display P3", ColorPrimaries.SMPTE432, IccWriter.Curve.SRGB);
        static final ColorProfile ADOBE_RGB = new ColorProfile(IccWriter.rgb("Adobe RGB (1998) compatible",
                new double[]{0.64, 0.33}, new double[]{0.21, 0.71}, new double[]{0.15, 0.06}, D65,
                new IccWriter.Curve(-1, 563.0 / 256.0)));
        static final ColorProfile PRO_PHOTO = new ColorProfile(IccWriter.rgb("ProPhoto RGB",
                new double[]{0.7347, 0.2653}, new double[]{0.1596, 0.8404}, new double[]{0.0366, 0.0001},
                new double[]{0.3457, 0.3585}, IccWriter.Curve.gamma(1.8)));
        static final ColorProfile REC_709 = cicp("Rec. ITU-R BT.709", ColorPrimaries.BT709, IccWriter.Curve.BT709);
        static final ColorProfile REC_2020 = cicp("Rec. ITU-R BT.2020", ColorPrimaries.BT2020, IccWriter.Curve.BT709);
        static final ColorProfile GRAY_22 = new ColorProfile(
                IccWriter.gray("Gray gamma 2.2", D65, IccWriter.Curve.gamma(2.2)));

        private static ColorProfile cicp(String description, ColorPrimaries primaries, IccWriter.Curve curve) {
            var c = Hdr.chromaticities(primaries);
            return new ColorProfile(IccWriter.rgb(description, c[0], c[1], c[2], c[3], curve));
        }
    }

    /// Memoized derived HDR ICC forms, keyed by CICP primaries plus transfer function (the description only affects
    /// the name). The value is immutable and shared freely across threads.
    private static final Map<List<Object>, HdrForm> HDR_FORMS = new ConcurrentHashMap<>();

    /**
     * The reader is parsed once per cached form and shared by every profile built from that form.
     */
    private record HdrForm(byte[] bytes, IccReader icc) {
    }

    /// HDR description: primary and white chromaticities, transfer function, peak luminance and the signal
    /// description.
    record HdrSpec(double[] red, double[] green, double[] blue, double[] white,
                   TransferCharacteristics transfer, double peak, ColorInfo color) {

        /// Structural equality: array fields compare by content, the record default compares by reference.
        @Override
        public boolean equals(Object other) {
            return other instanceof HdrSpec that
                    && Arrays.equals(red, that.red) && Arrays.equals(green, that.green)
                    && Arrays.equals(blue, that.blue) && Arrays.equals(white, that.white)
                    && transfer == that.transfer && Double.compare(peak, that.peak) == 0 && color.equals(that.color);
        }

        @Override
        public int hashCode() {
            // Objects.hash boxes peak, and Double.hashCode uses the same bits as Double.compare,
            // so this agrees with equals, including for -0.0 and NaN.
            return Objects.hash(Arrays.hashCode(red), Arrays.hashCode(green), Arrays.hashCode(blue),
                    Arrays.hashCode(white), transfer, peak, color);
        }
    }

    private final byte[] bytes;
    private final IccReader icc;

    /// HDR description recovered from the {@code cicp} tag or given at construction, or `null` for an SDR profile.
    private final HdrSpec hdr;

    /// Lazily cached hash over the bytes, computed on first use.
    private int hash;

    /// Wraps ICC bytes without copying them; the HDR description is recovered from the {@code cicp} tag.
    private ColorProfile(byte[] bytes) {
        this.icc = new IccReader(bytes);
        this.bytes = bytes;
        // A parsed profile is HDR only when its cicp tag passes every check in cicp(IccReader).
        this.hdr = cicp(icc);
    }

    private ColorProfile(HdrSpec hdr, String description) {
        // Only primaries and transfer form the key, since the chromaticities follow from the
        // primaries; the description of the first caller is the one written into the shared bytes.
        // The mapping function must not touch HDR_FORMS.
        var form = HDR_FORMS.computeIfAbsent(List.of(hdr.color().primaries(), hdr.transfer()), key -> {
            byte[] written = IccWriter.hdr(description, hdr.red(), hdr.green(), hdr.blue(), hdr.white(),
                    hdr.color().primaries().code(), hdr.transfer());
            return new HdrForm(written, new IccReader(written));
        });
        // These bytes are shared between profiles, so they must never be changed in place.
        this.bytes = form.bytes();
        this.icc = form.icc();
        // The caller's spec, with its peak and metadata, is kept even when the bytes come from the
        // cache, so equals tells such profiles apart.
        this.hdr = hdr;
    }

    /// Recovers the [HdrSpec] from the {@code cicp} tag of an RGB profile (not a device link, abstract or named color
    /// profile) when it names known primaries with a white point, a PQ or HLG transfer, the identity matrix and full
    /// range; otherwise `null`.
    private static HdrSpec cicp(IccReader icc) {
        // Device links, abstract and named color profiles are excluded even when their data space
        // is RGB.
        if (icc.colorSpace != IccReader.signature("RGB ") || icc.deviceClass == IccReader.signature("link")
                || icc.deviceClass == IccReader.signature("abst") || icc.deviceClass == IccReader.signature("nmcl")) {
            return null;
        }
        int[] c = icc.cicp();
        // Matrix coefficients must be 0 (identity) and the full range flag must be 1.
        if (c == null || c[2] != 0 || c[3] != 1) {
            return null;
        }
        var primaries = ColorPrimaries.of(c[0]);
        var transfer = TransferCharacteristics.of(c[1]);
        // Comparing codes rejects values that of maps to some other constant rather than to
        // themselves.
        return primaries.code() == c[0]
                && primaries != ColorPrimaries.UNSPECIFIED && !primaries.white().isEmpty()
                && transfer.code() == c[1]
                && (transfer == TransferCharacteristics.PQ || transfer == TransferCharacteristics.HLG)
                ? spec(new ColorInfo(MatrixCoefficients.IDENTITY, ColorRange.FULL, primaries, transfer))
                : null;
    }

    /// Builds the HDR description for a PQ or HLG signal: the primaries' chromaticities, the peak luminance (from the
    /// metadata for PQ, 1000 cd/m^2 for HLG) and the signal description.
    private static HdrSpec spec(ColorInfo color) {
        var c = Hdr.chromaticities(color.primaries());
        // HLG always gets 1000 cd/m^2, whatever metadata is present.
        double peak = color.transfer() == TransferCharacteristics.PQ ? pqPeak(color) : 1000.0;
        return new HdrSpec(c[0], c[1], c[2], c[3], color.transfer(), peak, signal(color));
    }

    /// Parses a raw ICC profile. The bytes are copied; use {@link #toByteArray()} to get them back.
    ///
    /// @throws NullPointerException if {@code data} is `null`
    public static ColorProfile parse(byte[] data) {
        Objects.requireNonNull(data, "data");
        // The copy keeps later changes to data from altering this profile or its cached hash.
        return new ColorProfile(data.clone());
    }

    /// The built-in IEC 61966-2-1 {@code sRGB} profile.
    public static ColorProfile srgb() {
        return BuiltIn.SRGB;
    }

    /// The built-in CIE L\*a\*b\* identity profile (D50), an abstract profile for chains.
    public static ColorProfile lab() {
        return BuiltIn.LAB;
    }

    /// The built-in CIE XYZ identity profile (D50), an abstract profile for chains.
    public static ColorProfile xyz() {
        return BuiltIn.XYZ;
    }

    /// The built-in Display P3 profile: DCI-P3 primaries, {@code D65} white, the sRGB curve.
    public static ColorProfile displayP3() {
        return BuiltIn.DISPLAY_P3;
    }

    /// The built-in profile compatible with Adobe RGB (1998): its primaries, {@code D65} white, gamma 563/256.
    public static ColorProfile adobeRgb() {
        return BuiltIn.ADOBE_RGB;
    }

    /// The built-in ProPhoto RGB (ROMM RGB) profile: {@code D50} white, gamma 1.8.
    public static ColorProfile proPhoto() {
        return BuiltIn.PRO_PHOTO;
    }

    /// The built-in Rec. ITU-R BT.709 profile with the BT.709 transfer curve.
    public static ColorProfile rec709() {
        return BuiltIn.REC_709;
    }

    /// The built-in Rec. ITU-R BT.2020 profile with the BT.709 transfer curve.
    public static ColorProfile rec2020() {
        return BuiltIn.REC_2020;
    }

    /// The built-in gray profile at the {@code D65} white point with gamma 2.2.
    public static ColorProfile gray22() {
        return BuiltIn.GRAY_22;
    }

    /// An RGB matrix profile for custom gamut and white point with a pure power-law transfer function;
    /// `gamma == 1.0` yields a linear profile.
    ///
    /// @throws IllegalArgumentException when `gamma` is not in `(0, 64]` or `white` has a zero {@code y}
    public static ColorProfile rgb(Chromaticity red, Chromaticity green, Chromaticity blue, Chromaticity white, double gamma) {
        Objects.requireNonNull(red, "red");
        Objects.requireNonNull(green, "green");
        Objects.requireNonNull(blue, "blue");
        Objects.requireNonNull(white, "white");
        checkGamma(gamma);
        // xyToXyz divides by the white y.
        if (white.y() == 0) {
            throw new IllegalArgumentException("white point with y = 0");
        }
        return new ColorProfile(IccWriter.rgb("RGB, gamma " + gamma,
                xy(red), xy(green), xy(blue), xy(white), IccWriter.Curve.gamma(gamma)));
    }

    /// A luminance profile at the {@code D65} white point with a pure power-law transfer function;
    /// `gamma == 1.0` yields a linear profile.
    ///
    /// @throws IllegalArgumentException when `gamma` is not in `(0, 64]`
    public static ColorProfile gray(double gamma) {
        checkGamma(gamma);
        return new ColorProfile(IccWriter.gray("Gray, gamma " + gamma,
                new double[]{0.3127, 0.329}, IccWriter.Curve.gamma(gamma)));
    }

    /// Builds a profile for a CICP signal description over the chromaticities of its primaries:
    ///
    ///   - the sRGB-like transfers ({@code SRGB}, {@code BT709}, {@code SMPTE170M}, {@code BT2020_10},
    ///     {@code BT2020_12}, {@code IEC61966_2_4}, {@code BT1361}) and `unspecified` use the sRGB curve;
    ///   - {@code GAMMA22}, {@code GAMMA28} and {@code LINEAR} use pure power laws;
    ///   - {@code SMPTE240M} and {@code SMPTE428} use parametric curves;
    ///   - {@code LOG100} and {@code LOG316} use sampled curves;
    ///   - HDR ({@code PQ} {@code HLG}) builds an HDR profile that also exposes a [ColorInfo].
    public static ColorProfile of(ColorInfo color) {
        Objects.requireNonNull(color, "color");
        var chroma = Hdr.chromaticities(color.primaries());
        String description = "CICP " + color.primaries() + " / " + color.transfer();
        return switch (color.transfer()) {
            // An unspecified transfer falls back to the sRGB curve.
            case SRGB, BT709, SMPTE170M, BT2020_10, BT2020_12, IEC61966_2_4, BT1361, UNSPECIFIED -> new ColorProfile(
                    IccWriter.rgb(description, chroma[0], chroma[1], chroma[2], chroma[3], IccWriter.Curve.SRGB));
            case GAMMA22 -> new ColorProfile(
                    IccWriter.rgb(description, chroma[0], chroma[1], chroma[2], chroma[3], IccWriter.Curve.gamma(2.2)));
            case GAMMA28 -> new ColorProfile(
                    IccWriter.rgb(description, chroma[0], chroma[1], chroma[2], chroma[3], IccWriter.Curve.gamma(2.8)));
            case LINEAR -> new ColorProfile(
                    IccWriter.rgb(description, chroma[0], chroma[1], chroma[2], chroma[3], IccWriter.Curve.gamma(1.0)));
            case SMPTE240M -> {
                // Parametric type 3: power segment with exponent 1 / 0.45 and a linear toe.
                yield new ColorProfile(IccWriter.rgb(description, chroma[0], chroma[1], chroma[2], chroma[3],
                        new IccWriter.Curve(3, 2.2222222222222223, 0.899685110211426, 0.100314889788574, 0.25,
                                0.0913)));
            }
            case LOG100 -> new ColorProfile(IccWriter.rgb(description, chroma[0], chroma[1], chroma[2], chroma[3],
                    IccWriter.Curve.sampled(color.transfer())));
            case LOG316 -> new ColorProfile(IccWriter.rgb(description, chroma[0], chroma[1], chroma[2], chroma[3],
                    IccWriter.Curve.sampled(color.transfer())));
            case SMPTE428 -> {
                // Gamma 2.6 with gain (52.37 / 48)^(1 / 2.6).
                double gain = StrictMath.pow(1.0910416666666667, 0.3846153846153846);
                yield new ColorProfile(IccWriter.rgb(description, chroma[0], chroma[1], chroma[2], chroma[3],
                        new IccWriter.Curve(1, 2.6, gain, 0.0)));
            }
            case PQ, HLG -> {
                HdrSpec hdr = spec(color);
                // The name uses the spec's primaries, where unspecified became BT.709, so it can
                // differ from description above; the cache key uses them too, so unspecified and
                // BT.709 share one entry.
                yield new ColorProfile(hdr, "CICP " + hdr.color().primaries() + " / " + color.transfer());
            }
        };
    }

    /// Signal description of an HDR profile: identity matrix, full range, the primaries (BT.709 when unspecified),
    /// the transfer function and the source's HDR metadata.
    private static ColorInfo signal(ColorInfo color) {
        var primaries = color.primaries() == ColorPrimaries.UNSPECIFIED ? ColorPrimaries.BT709 : color.primaries();
        // The profile describes RGB data, so chroma siting does not apply.
        return new ColorInfo(MatrixCoefficients.IDENTITY, ColorRange.FULL, primaries, color.transfer(),
                ChromaSiting.UNSPECIFIED, color.masteringDisplay(), color.contentLightLevel());
    }

    /// PQ peak luminance: the mastering maximum (or MaxCLL), 1000 cd/m^2 when neither is positive, clamped to
    /// [100, 10000] cd/m^2.
    private static double pqPeak(ColorInfo color) {
        // Mastering maximum first, then MaxCLL; a zero or negative value counts as absent.
        Double peak = color.masteringDisplay().map(MasteringDisplay::maxLuminance).filter(v -> v > 0)
                .or(() -> color.contentLightLevel().map(s -> (double) s.maxContentLightLevel()).filter(v -> v > 0))
                .orElse(1000.0);
        // Worked: 50 becomes 100, 4000 stays 4000, 20000 becomes 10000.
        return Math.min(Math.max(peak, 100.0), 10000.0);
    }

    private static void checkGamma(double gamma) {
        // Written negated so that NaN fails as well.
        if (!(gamma > 0 && gamma <= 64)) {
            throw new IllegalArgumentException("invalid gamma " + gamma);
        }
    }

    private static double[] xy(Chromaticity chromaticity) {
        return new double[]{chromaticity.x(), chromaticity.y()};
    }

    /// Parsed view of the ICC bytes.
    IccReader icc() {
        return icc;
    }

    /// HDR description, or `null` for an SDR profile.
    HdrSpec hdr() {
        return hdr;
    }

    // Facts parsed out of the header and tag table.

    public ProfileColorSpace colorSpace() {
        return ProfileColorSpace.of(icc.colorSpace);
    }

    /// Channel count of the data color space.
    public int channels() {
        return IccReader.channels(icc.colorSpace);
    }

    public ProfileClass deviceClass() {
        return ProfileClass.of(icc.deviceClass);
    }

    /// Header version as `major.minor.bugfix`, e.g. {@code "4.3.0"}.
    public String version() {
        int v = icc.version;
        // Major is the top byte, minor and bugfix the two nibbles of the next byte; the low 16
        // bits are ignored. 0x04300000 gives "4.3.0".
        return "" + (v >>> 24 & 0xFF) + '.' + (v >>> 20 & 0xF) + '.' + (v >>> 16 & 0xF);
    }

    // Tag content, decoded on request.

    /// The `desc` profile description, or empty when no textual description is present.
    public Optional<String> description() {
        return icc.text(IccReader.signature("desc"));
    }

    /// The signal description of an HDR profile, or empty when the profile does not describe HDR content.
    public Optional<ColorInfo> colorInfo() {
        return hdr == null ? Optional.empty() : Optional.of(hdr.color());
    }

    /// `true` when this profile describes HDR content; see [#colorInfo()].
    public boolean isHighDynamicRange() {
        return hdr != null;
    }

    /// The `clrt` colorant table in data order, or empty when absent. Values are read as XYZ when the connection
    /// space is XYZ and the profile is not a device link.
    public List<Colorant> colorants() {
        return colorants(IccReader.signature("clrt"),
                icc.pcs == IccReader.signature("XYZ ") && icc.deviceClass != IccReader.signature("link"));
    }

    /// The `clot` output colorant table, or empty for every profile class other than `link`.
    public List<Colorant> outputColorants() {
        return icc.deviceClass != IccReader.signature("link")
                ? List.of()
                : colorants(IccReader.signature("clot"), false);
    }

    private List<Colorant> colorants(int tagSignature, boolean xyz) {
        IccReader.Colorants table = icc.colorants(tagSignature);
        if (table == null) {
            return List.of();
        }
        var list = new Colorant[table.count()];
        for (int i = 0; i < list.length; i++) {
            list[i] = Colorant.of(table, i, xyz);
        }
        return List.of(list);
    }

    /// Canonical sRGB tone curve, built on first use.
    private static final class SrgbReference {
        private static final ToneCurve CURVE = IccWriter.Curve.SRGB.toToneCurve();
    }

    /// Whether this profile is equivalent to the built-in sRGB profile: an SDR RGB matrix-shaper profile without
    /// lookup tables whose colorants match within 2e-3 and whose tone curves, sampled at 65 points, match within half
    /// an 8 bit step.
    public boolean isSrgb() {
        if (this == BuiltIn.SRGB) {
            return true;
        }
        // Cheap header checks run before any colorants or curves are decoded.
        if (hdr != null || icc.colorSpace != IccReader.signature("RGB ")
                || !ProfileLuts.isMatrixShaper(icc) || hasLookupTables(icc)) {
            return false;
        }
        try {
            double[] gamut = ProfileLuts.colorants(icc);
            double[] srgb = ProfileLuts.colorants(BuiltIn.SRGB.icc);
            for (int i = 0; i < 9; i++) {
                // Each of the nine colorant values may differ by up to 2e-3.
                if (Math.abs(gamut[i] - srgb[i]) > 2e-3) {
                    return false;
                }
            }
            ToneCurve reference = SrgbReference.CURVE;
            for (String curve : new String[]{"rTRC", "gTRC", "bTRC"}) {
                ToneCurve tone = icc.curve(IccReader.signature(curve));
                // 65 samples, from 0 to 1 inclusive in steps of 1/64.
                for (int i = 0; i <= 64; i++) {
                    float v = i / 64.0f;
                    // Half an 8 bit step: 0.5 / 255, about 0.00196.
                    if (Math.abs(tone.evaluate(v) - reference.evaluate(v)) > 0.5f / 255) {
                        return false;
                    }
                }
            }
            return true;
        } catch (MediaException e) {
            // Malformed tone curve or colorants.
            return false;
        }
    }

    /// `true` when the profile carries any lookup table tag (`A2B0`-`A2B2`, `B2A0`-`B2A2`, `Dn2Bn`, `B2Dn`): the
    /// colorants and tone curves of such a profile are only a coarse description, the actual transform lives in the
    /// LUTs.
    private static boolean hasLookupTables(IccReader icc) {
        for (String tag : new String[]{"A2B0", "A2B1", "A2B2", "B2A0", "B2A1", "B2A2",
                "D2B0", "D2B1", "D2B2", "D2B3", "B2D0", "B2D1", "B2D2", "B2D3"}) {
            if (icc.has(IccReader.signature(tag))) {
                return true;
            }
        }
        return false;
    }

    /// The canonical ICC byte form: exactly the bytes given to [#parse], the built profile serialization or the HDR
    /// payload; each call returns a fresh copy.
    public byte[] toByteArray() {
        // Always a copy, since the array may be shared with other profiles through HDR_FORMS.
        return bytes.clone();
    }

    /// Compares the defining bytes together with the optional HDR description.
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // hashCode uses only bytes; equal profiles have equal bytes, so the two stay consistent.
        return other instanceof ColorProfile that
                && Arrays.equals(bytes, that.bytes)
                && Objects.equals(hdr, that.hdr);
    }

    @Override
    public int hashCode() {
        // Unsynchronized caching: int reads and writes are atomic and every thread computes the
        // same value, so a race only repeats the work. A hash of 0 is recomputed on every call.
        int h = hash;
        if (h == 0) {
            h = Arrays.hashCode(bytes);
            hash = h;
        }
        return h;
    }

    @Override
    public String toString() {
        return "ColorProfile[" + description().orElse("unnamed") + ", " + colorSpace() + ", "
                + deviceClass() + ", v" + version() + ']';
    }
}
