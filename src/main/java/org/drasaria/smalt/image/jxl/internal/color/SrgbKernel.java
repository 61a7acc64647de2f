package org.drasaria.smalt.image.jxl.internal.color;

import org.drasaria.smalt.internal.simd.Simd;

/**
 * Encodes a plane with the sRGB transfer curve. {@link #INSTANCE} is the Vector-API
 * kernel when SIMD is enabled, otherwise the scalar kernel.
 */
interface SrgbKernel {

	/**
	 * VectorHolder keeps VectorSrgbKernel, and with it the incubator vector classes, from being
	 * loaded unless Simd.ENABLED is true.
	 */
	final class VectorHolder {
		static SrgbKernel create() {
			return new VectorSrgbKernel();
		}
	}

	SrgbKernel INSTANCE = Simd.ENABLED ? VectorHolder.create() : new ScalarSrgbKernel();

	/**
	 * Encodes {@code plane[from, to)} in place: x ≤ 0.0031308 → 12.92x, else 1.055·x^(1/2.4) − 0.055;
	 * negative values are encoded by magnitude and keep their sign.
	 */
	void encode(float[] plane, int from, int to);
}
