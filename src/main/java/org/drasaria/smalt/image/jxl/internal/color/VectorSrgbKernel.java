/*
 * Encodes plane[from, to) with the sRGB curve in place, one full vector of lanes at a time, then
 * finishes any leftover elements with the scalar kernel. For each vector it takes |v|, evaluates a
 * rational function of sqrt(|v|) for the curved segment, and switches lanes at or below the
 * threshold to the linear segment. It then restores each lane's sign.
 */
package org.drasaria.smalt.image.jxl.internal.color;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

import org.drasaria.smalt.internal.simd.Simd;

final class VectorSrgbKernel implements SrgbKernel {

	/**
	 * 256-bit vectors hold 8 floats when Simd.WIDE is set, otherwise 128-bit vectors hold 4; LANES
	 * follows this choice.
	 */
	private static final VectorSpecies<Float> FLOATS = Simd.WIDE
		? FloatVector.SPECIES_256 : FloatVector.SPECIES_128;
	/**
	 * Class token used in encode to cast each loaded vector to FloatVector.
	 */
	private static final Class<FloatVector> FLOAT_VECTOR = vectorClass(FLOATS);
	private static final int LANES = FLOATS.length();

	@SuppressWarnings("unchecked")
	private static <E, V> Class<V> vectorClass(VectorSpecies<E> species) {
		return (Class<V>) species.vectorType();
	}

	private static final FloatVector ZERO = FloatVector.broadcast(FLOATS, 0.0f);
	private static final FloatVector THRESHOLD = FloatVector.broadcast(FLOATS, 0.0031308f);
	private static final FloatVector SLOPE = FloatVector.broadcast(FLOATS, 12.92f);
	// Rational approximation of the sRGB curve above the threshold, evaluated in sqrt(|x|).
	private static final FloatVector P4 = FloatVector.broadcast(FLOATS, 0.735263f);
	private static final FloatVector P3 = FloatVector.broadcast(FLOATS, 1.4742053f);
	private static final FloatVector P2 = FloatVector.broadcast(FLOATS, 0.3903843f);
	private static final FloatVector P1 = FloatVector.broadcast(FLOATS, 0.0052872547f);
	private static final FloatVector P0 = FloatVector.broadcast(FLOATS, 0.00051351526f);
	private static final FloatVector Q4 = FloatVector.broadcast(FLOATS, 0.024248678f);
	private static final FloatVector Q3 = FloatVector.broadcast(FLOATS, 0.9258482f);
	private static final FloatVector Q2 = FloatVector.broadcast(FLOATS, 1.340817f);
	private static final FloatVector Q1 = FloatVector.broadcast(FLOATS, 0.30366755f);
	private static final FloatVector Q0 = FloatVector.broadcast(FLOATS, 0.010045196f);

	@Override
	public void encode(float[] plane, int from, int to) {
		int i = from;
		// Runs only while a whole vector fits before to. For example, from 0, to 10, LANES 4
		// handles indices 0–3 and 4–7 here, leaving 8 and 9 to the tail loop.
		for (; i + LANES <= to; i += LANES) {
			FloatVector v = FLOAT_VECTOR.cast(FloatVector.fromArray(FLOATS, plane, i));
			FloatVector a = v.lanewise(VectorOperators.ABS);
			FloatVector x = a.lanewise(VectorOperators.SQRT);
			// Horner evaluation of the numerator in x = sqrt(|v|); its final step subtracts P0.
			FloatVector yp = P4.lanewise(VectorOperators.MUL, x)
				.lanewise(VectorOperators.ADD, P3);
			yp = yp.lanewise(VectorOperators.MUL, x).lanewise(VectorOperators.ADD, P2);
			yp = yp.lanewise(VectorOperators.MUL, x).lanewise(VectorOperators.ADD, P1);
			yp = yp.lanewise(VectorOperators.MUL, x).lanewise(VectorOperators.SUB, P0);
			FloatVector yq = Q4.lanewise(VectorOperators.MUL, x)
				.lanewise(VectorOperators.ADD, Q3);
			yq = yq.lanewise(VectorOperators.MUL, x).lanewise(VectorOperators.ADD, Q2);
			yq = yq.lanewise(VectorOperators.MUL, x).lanewise(VectorOperators.ADD, Q1);
			yq = yq.lanewise(VectorOperators.MUL, x).lanewise(VectorOperators.ADD, Q0);
			// Lanes with |v| ≤ 0.0031308 take 12.92·|v| instead of the quotient; for example,
			// 0.002 gives 0.02584.
			FloatVector magnitude = yp.lanewise(VectorOperators.DIV, yq).blend(
				SLOPE.lanewise(VectorOperators.MUL, a), a.compare(VectorOperators.LE, THRESHOLD));
			// Negates only lanes whose input was below zero, so the encoding is odd-symmetric.
			magnitude.blend(magnitude.lanewise(VectorOperators.NEG),
				v.compare(VectorOperators.LT, ZERO)).intoArray(plane, i);
		}
		// Handles the remaining elements, fewer than LANES of them. Both loops do nothing when
		// from ≥ to.
		for (; i < to; i++) {
			plane[i] = ScalarSrgbKernel.encode(plane[i]);
		}
	}
}
