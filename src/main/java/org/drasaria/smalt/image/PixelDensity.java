package org.drasaria.smalt.image;

import java.util.Objects;

/// The density of an image's pixels, either as an [Unit#ASPECT_RATIO] ratio or in physical units
/// such as dots per meter.
///
/// @param unit       the unit the values are expressed in
/// @param horizontal the horizontal density
/// @param vertical   the vertical density
public record PixelDensity(Unit unit, double horizontal, double vertical) {

    /// Creates a pixel density.
    ///
    /// @param unit       the unit the values are expressed in
    /// @param horizontal the horizontal density
    /// @param vertical   the vertical density
    public PixelDensity {
        // The check is written negated so that NaN fails it too, because every comparison with NaN
        // is false; zero, negative and infinite values are rejected as well.
        Objects.requireNonNull(unit, "unit");
        if (!(horizontal > 0 && horizontal < Double.POSITIVE_INFINITY
            && vertical > 0 && vertical < Double.POSITIVE_INFINITY)) {
            throw new IllegalArgumentException("invalid pixel density " + horizontal + "x" + vertical);
        }
    }

    /// Creates an aspect-ratio pixel density, where the pixels are not positioned in physical
    /// space.
    ///
    /// @param horizontal the horizontal density
    /// @param vertical   the vertical density
    /// @return the pixel density
    public static PixelDensity ofAspectRatio(double horizontal, double vertical) {
        return new PixelDensity(Unit.ASPECT_RATIO, horizontal, vertical);
    }

    /// Creates a pixel density expressed in dots per meter.
    ///
    /// @param horizontal the horizontal density, in dots per meter
    /// @param vertical   the vertical density, in dots per meter
    /// @return the pixel density
    public static PixelDensity ofDotsPerMeter(double horizontal, double vertical) {
        return new PixelDensity(Unit.DOTS_PER_METER, horizontal, vertical);
    }

    /// Returns whether this density describes a physical size rather than a mere aspect ratio.
    ///
    /// @return `true` for physical densities
    public boolean isPhysical() {
        // Every unit other than ASPECT_RATIO has a size in micrometers, so a physical density can
        // always be converted to another physical unit.
        return unit != Unit.ASPECT_RATIO;
    }

    /// Converts this density to another [Unit]. Any density converts to an aspect ratio by keeping
    /// its values; an aspect ratio cannot be converted to a physical unit and throws an
    /// [IllegalArgumentException].
    ///
    /// @param target the unit to convert to
    /// @return the converted density, or this density when the unit is unchanged
    public PixelDensity to(Unit target) {
        Objects.requireNonNull(target, "target");
        // Returns the same instance, not a copy, which is fine because records are immutable.
        if (target == unit) {
            return this;
        }
        if (target == Unit.ASPECT_RATIO) {
            return new PixelDensity(Unit.ASPECT_RATIO, horizontal, vertical);
        }
        // This is reached only when the target is physical, because the two checks above handle
        // the same unit and the aspect-ratio target.
        if (unit == Unit.ASPECT_RATIO) {
            throw new IllegalArgumentException("an aspect ratio has no physical size");
        }
        // For example, 300 dots per inch to dots per meter is 300 * 1_000_000 / 25_400, about
        // 11811.02; the int sizes widen to double, so nothing is truncated.
        double from = unit.micrometers(), into = target.micrometers();
        return new PixelDensity(target, horizontal * into / from, vertical * into / from);
    }

    /// A pixel density unit.
    public enum Unit {
        /// No physical extent is implied: the density is an aspect ratio.
        ASPECT_RATIO,

        /// Dots per inch.
        DOTS_PER_INCH,

        /// Dots per centimeter.
        DOTS_PER_CENTIMETER,

        /// Dots per meter.
        DOTS_PER_METER;

        /// The number of micrometers in one unit, used to convert between physical units.
        ///
        /// @return the size of one unit, in micrometers
        private int micrometers() {
            return switch (this) {
                // to() never reaches this case, because it handles every ASPECT_RATIO source or
                // target before calling this method.
                case ASPECT_RATIO -> throw new IllegalStateException("no physical unit");
                case DOTS_PER_INCH -> 25_400;
                case DOTS_PER_CENTIMETER -> 10_000;
                case DOTS_PER_METER -> 1_000_000;
            };
        }
    }
}
