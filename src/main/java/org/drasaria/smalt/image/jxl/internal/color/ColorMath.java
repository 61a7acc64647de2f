/*
 * Builds the 3x3 colour matrices that a JPEG XL colour encoding needs. rgbToXyz and adapt produce
 * matrices, and multiply chains them, for example adaptation after RGB to XYZ. Degenerate
 * chromaticities surface as MediaException.Malformed, thrown from xyToXyz or invert.
 */
package org.drasaria.smalt.image.jxl.internal.color;

import org.drasaria.smalt.MediaException;

/**
 * Colorimetry over 3x3 matrices stored row-major in a {@code double[9]}: RGB to XYZ matrices from
 * chromaticities, Bradford chromatic adaptation, products and inverses. Chromaticities are
 * {@code {x, y}} pairs; primaries are {@code {rx, ry, gx, gy, bx, by}}.
 */
public final class ColorMath {

	/** The Bradford cone response matrix. */
	private static final double[] BRADFORD = {
		0.8951, 0.2664, -0.1614,
		-0.7502, 1.7135, 0.0367,
		0.0389, -0.0685, 1.0296
	};

	private ColorMath() {
	}

	/**
	 * The matrix from linear RGB to XYZ for the given primaries and white point, scaled so that
	 * RGB (1, 1, 1) maps to the white with Y = 1. Row 1 holds the luminance weights.
	 */
	public static double[] rgbToXyz(double[] primariesXy, double[] whiteXy) {
		// Columns are the primaries in XYZ with Y = 1, each then scaled so that they sum to white.
		double[] p = new double[9];
		for (int c = 0; c < 3; c++) {
			double[] xyz = xyToXyz(primariesXy[2 * c], primariesXy[2 * c + 1]);
			p[c] = xyz[0];
			p[3 + c] = xyz[1];
			p[6 + c] = xyz[2];
		}
		// s solves p·s = white, which is the amount of each primary that adds up to the white
		// point. Scaling column c by s[c] makes RGB (1, 1, 1) land on the white.
		double[] s = apply(invert(p), whiteXyz(whiteXy));
		double[] m = new double[9];
		for (int row = 0; row < 3; row++) {
			for (int c = 0; c < 3; c++) {
				m[3 * row + c] = p[3 * row + c] * s[c];
			}
		}
		return m;
	}

	/** The Bradford matrix that maps XYZ colours under one white point to another. */
	public static double[] adapt(double[] fromWhiteXy, double[] toWhiteXy) {
		double[] from = apply(BRADFORD, whiteXyz(fromWhiteXy));
		double[] to = apply(BRADFORD, whiteXyz(toWhiteXy));
		double[] scale = {
			to[0] / from[0], 0, 0,
			0, to[1] / from[1], 0,
			0, 0, to[2] / from[2]
		};
		// Maps into cone space, scales each cone by the ratio of the two whites' responses, and
		// maps back. Equal whites give the identity, up to rounding.
		return multiply(invert(BRADFORD), multiply(scale, BRADFORD));
	}

	/** The XYZ of a white point with Y = 1. */
	public static double[] whiteXyz(double[] whiteXy) {
		return xyToXyz(whiteXy[0], whiteXy[1]);
	}

	/** The product {@code a·b}: applying it equals applying {@code b}, then {@code a}. */
	public static double[] multiply(double[] a, double[] b) {
		double[] r = new double[9];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				// Entry (row, col) is row `row` of a times column `col` of b.
				r[3 * row + col] = a[3 * row] * b[col] + a[3 * row + 1] * b[3 + col] + a[3 * row + 2] * b[6 + col];
			}
		}
		return r;
	}

	/** The inverse matrix; a singular matrix comes from degenerate chromaticities. */
	public static double[] invert(double[] m) {
		// The cofactors of row 0 give the determinant; the other entries are the adjugate, each
		// divided by it. The finiteness test also catches NaN or infinity carried in from earlier
		// inputs.
		double c00 = m[4] * m[8] - m[5] * m[7];
		double c01 = m[5] * m[6] - m[3] * m[8];
		double c02 = m[3] * m[7] - m[4] * m[6];
		double det = m[0] * c00 + m[1] * c01 + m[2] * c02;
		if (det == 0 || !Double.isFinite(det)) {
			throw new MediaException.Malformed("degenerate JPEG XL colour primaries or white point");
		}
		return new double[]{
			c00 / det, (m[2] * m[7] - m[1] * m[8]) / det, (m[1] * m[5] - m[2] * m[4]) / det,
			c01 / det, (m[0] * m[8] - m[2] * m[6]) / det, (m[2] * m[3] - m[0] * m[5]) / det,
			c02 / det, (m[1] * m[6] - m[0] * m[7]) / det, (m[0] * m[4] - m[1] * m[3]) / det
		};
	}

	/**
	 * Multiplies a row-major matrix by a column vector.
	 */
	private static double[] apply(double[] m, double[] v) {
		return new double[]{
			m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
			m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
			m[6] * v[0] + m[7] * v[1] + m[8] * v[2]
		};
	}

	/** A chromaticity as XYZ with Y = 1. */
	private static double[] xyToXyz(double x, double y) {
		if (y == 0) {
			throw new MediaException.Malformed("degenerate JPEG XL chromaticity with y = 0");
		}
		// Example: the white (1/3, 1/3) gives (1, 1, 1).
		return new double[]{x / y, 1, (1 - x - y) / y};
	}
}
