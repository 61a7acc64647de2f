/*
 * Immutable colorimetry record whose compact constructor rejects null in every component. The
 * four-argument constructor fills in unspecified siting and no mastering display or light level,
 * and both with methods return copies that replace one optional field. The three presets are built
 * with that short constructor.
 */
package org.drasaria.smalt.image;

import java.util.Objects;
import java.util.Optional;

/**
 * Colorimetry of a picture: matrix coefficients, range, primaries, transfer, chroma siting,
 * plus mastering display and content light level when present.
 */
public record ColorInfo(MatrixCoefficients matrix, ColorRange range, ColorPrimaries primaries,
                        TransferCharacteristics transfer, ChromaSiting chromaSiting, Optional<MasteringDisplay> masteringDisplay,
                        Optional<ContentLightLevel> contentLightLevel) {
    /** Full-range BT.601 matrix with BT.709 primaries and sRGB transfer. */
    public static final ColorInfo JPEG = new ColorInfo(
            MatrixCoefficients.BT601, ColorRange.FULL, ColorPrimaries.BT709, TransferCharacteristics.SRGB
    );
    /** Limited-range BT.601 matrix with SMPTE 170M primaries and transfer. */
    public static final ColorInfo BT601_LIMITED = new ColorInfo(
            MatrixCoefficients.BT601, ColorRange.LIMITED, ColorPrimaries.SMPTE170M, TransferCharacteristics.SMPTE170M
    );
    /** Limited-range BT.709 matrix, primaries and transfer. */
    public static final ColorInfo BT709_LIMITED = new ColorInfo(
            MatrixCoefficients.BT709, ColorRange.LIMITED, ColorPrimaries.BT709, TransferCharacteristics.BT709
    );

    /**
     * The Optional components must themselves be non-null, so callers signal absence with
     * Optional.empty(), not with null.
     */
    public ColorInfo {
        Objects.requireNonNull(matrix, "matrix");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(primaries, "primaries");
        Objects.requireNonNull(transfer, "transfer");
        Objects.requireNonNull(chromaSiting, "chromaSiting");
        Objects.requireNonNull(masteringDisplay, "masteringDisplay");
        Objects.requireNonNull(contentLightLevel, "contentLightLevel");
    }

    public ColorInfo(
            MatrixCoefficients matrix, ColorRange range, ColorPrimaries primaries, TransferCharacteristics transfer
    ) {
        // All three presets use this constructor, so each one has UNSPECIFIED siting and empty
        // mastering and light-level data.
        this(matrix, range, primaries, transfer, ChromaSiting.UNSPECIFIED, Optional.empty(), Optional.empty());
    }

    public ColorInfo withMasteringDisplay(MasteringDisplay masteringDisplay) {
        // ofNullable lets null clear the field, so withMasteringDisplay(null) yields an empty
        // Optional instead of failing the null check; the other six components, including chroma
        // siting, carry over unchanged.
        return new ColorInfo(
                this.matrix, this.range, this.primaries, this.transfer, this.chromaSiting,
                Optional.ofNullable(masteringDisplay), this.contentLightLevel
        );
    }

    public ColorInfo withContentLightLevel(ContentLightLevel contentLightLevel) {
        // Follows the same pattern for the light level: passing null removes an existing value,
        // and every other component is copied as is.
        return new ColorInfo(
                this.matrix, this.range, this.primaries, this.transfer, this.chromaSiting,
                this.masteringDisplay, Optional.ofNullable(contentLightLevel)
        );
    }
}
