package org.drasaria.smalt.image.jxl.internal.color;

/** Branching scalar sRGB encode — the portable fallback. */
final class ScalarSrgbKernel implements SrgbKernel {

	@Override
	public void encode(float[] plane, int from, int to) {
		for (int i = from; i < to; i++) {
			plane[i] = encode(plane[i]);
		}
	}

	// Delegates to the scalar curve of the single-float path (ColorConverter),
	// which the vector kernel must reproduce.
	static float encode(float v) {
		// It encodes |v| and restores the sign, so the curve is symmetric around zero.
		float magnitude = ColorConverter.srgbFromLinear(Math.abs(v));
		return v < 0 ? -magnitude : magnitude;
	}
}
