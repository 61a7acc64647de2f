package org.drasaria.smalt.image.color;

/**
 * A single stage of a profile pipeline.
 */
sealed abstract class Stage
		permits Stage.Curves, Stage.Matrix, Stage.Clut, Stage.FloatClut, Stage.NamedColor, Stage.LabToXyz,
		Stage.XyzToLab {

	/** The kinds of stages. */
	enum Kind {
		/** Per-channel tone curves. */
		CURVES,
		/** Matrix with an optional offset. */
		MATRIX,
		/** Multi-dimensional color look-up table. */
		CLUT,
		/** Named color lookup. */
		NAMED_COLOR,
		/** Encoded PCS L*a*b* to XYZ for output to CIE XYZ. */
		LAB_TO_XYZ,
		/** XYZ to encoded PCS L*a*b* for input from CIE XYZ. */
		XYZ_TO_LAB
	}

	/** What a stage means in color terms. */
	enum Role {

		/** Any other stage. */
		PLAIN,
		/** A stage that leaves its input unchanged. */
		IDENTITY,
		/** The version 2 L*a*b* encoding to the version 4 one. */
		LAB_V2_TO_V4,
		/** The version 4 L*a*b* encoding to the version 2 one. */
		LAB_V4_TO_V2,
		/** Floating-point L*a*b* to the PCS encoding. */
		LAB_FLOAT_TO_PCS,
		/** The PCS encoding to floating-point L*a*b*. */
		PCS_TO_LAB_FLOAT,
		/** A floating-point XYZ number to the 16-bit PCS encoding. */
		XYZ_FLOAT_TO_PCS,
		/** The 16-bit PCS encoding to a floating-point XYZ number. */
		PCS_TO_XYZ_FLOAT
	}

	/** The count of input channels. */
	final int inputs;

	/** The count of output channels. */
	final int outputs;

	/** What this stage means in color terms. */
	final Role role;

	/**
	 * Because the constructor is private, only the nested permitted classes can extend Stage.
	 */
	private Stage(int inputs, int outputs, Role role) {
		this.inputs = inputs;
		this.outputs = outputs;
		this.role = role;
	}

	/**
	 * The kind of this stage.
	 *
	 * @return the kind.
	 */
	abstract Kind kind();

	/**
	 * Evaluates this stage.
	 *
	 * @param in  the input.
	 * @param out the output.
	 */
	abstract void evaluate(float[] in, float[] out);

	/**
	 * Returns a scratchpad for scratchpad-accepting {@code #evaluate(float [], float [], Object)} evaluations,
	 * the look-up table stages reusing their buffers across evaluations.
	 * Other stages need none.
	 *
	 * @return a scratchpad, either {@code null} or of the stage's private type.
	 */
	Object scratch() {
		// Null means the three-argument evaluate needs no buffers.
		return null;
	}

	/**
	 * Evaluates this stage, reusing a scratchpad previously obtained from {@code #scratch()}.
	 *
	 * @param in      the input.
	 * @param out     the output.
	 * @param scratch the scratchpad.
	 */
	void evaluate(float[] in, float[] out, Object scratch) {
		// The default ignores the scratch.
		evaluate(in, out);
	}

	/**
	 * A stage of per-channel tone curves.
	 */
	static final class Curves extends Stage {

		/** The curves. */
		final ToneCurve[] curves;

		/**
		 * Constructs a stage of per-channel tone curves.
		 *
		 * @param curves the curves.
		 * @param role   what the stage means in color terms.
		 */
		Curves(ToneCurve[] curves, Role role) {
			// Only the array is copied, so the ToneCurve objects stay shared with the caller.
			super(curves.length, curves.length, role);
			this.curves = curves.clone();
		}

		/**
		 * Constructs a stage of per-channel tone curves.
		 *
		 * @param curves the curves.
		 */
		Curves(ToneCurve... curves) {
			this(curves, Role.PLAIN);
		}

		@Override Kind kind() {
			return Kind.CURVES;
		}

		@Override void evaluate(float[] in, float[] out) {
			// in and out may be the same array, because each channel reads in[i] before it writes
			// out[i].
			for (int i = 0; i < curves.length; i++) {
				out[i] = curves[i].evaluate(in[i]);
			}
		}
	}

	/**
	 * A stage of a matrix with an optional offset.
	 * <p>
	 * The matrix is given in row-major order: coefficients[i * inputs + j] multiplies
	 * the input j into the output i.
	 */
	static final class Matrix extends Stage {

		/** The coefficients, in row-major order. */
		final double[] coefficients;

		/** The offset, or {@code null}. */
		final double[] offset;

		/**
		 * Constructs a stage of a matrix with an optional offset.
		 *
		 * @param inputs       the count of input channels.
		 * @param outputs      the count of output channels.
		 * @param coefficients the coefficients.
		 * @param offset       the offset, or {@code null}.
		 * @param role         what the stage means in color terms.
		 */
		Matrix(int inputs, int outputs, double[] coefficients, double[] offset, Role role) {
			super(inputs, outputs, role);
			this.coefficients = coefficients.clone();
			this.offset = offset == null ? null : offset.clone();
		}

		/**
		 * Constructs a stage of a 3x3 matrix with an optional offset.
		 *
		 * @param coefficients the coefficients.
		 * @param offset       the offset, or {@code null}.
		 */
		Matrix(double[] coefficients, double[] offset) {
			this(3, 3, coefficients, offset, Role.PLAIN);
		}

		/**
		 * Returns the matrix that converts the version 2 L*a*b* encoding to the version 4 one.
		 *
		 * @return the matrix.
		 */
		static Matrix labV2ToV4() {
			// v2 words top out at 65280 where v4 words use 65535, so an input of 65280/65535
			// becomes exactly 1.0; the diagonal scales each channel independently.
			double scale = 65535D / 65280;
			var coefficients = new double[9];
			coefficients[0] = coefficients[4] = coefficients[8] = scale;
			return new Matrix(3, 3, coefficients, null, Role.LAB_V2_TO_V4);
		}

		/**
		 * Returns the matrix that converts the version 4 L*a*b* encoding to the version 2 one.
		 *
		 * @return the matrix.
		 */
		static Matrix labV4ToV2() {
			// This is the inverse of labV2ToV4: an input of 1.0 becomes 65280/65535, about
			// 0.99611.
			double scale = 65280D / 65535;
			var coefficients = new double[9];
			coefficients[0] = coefficients[4] = coefficients[8] = scale;
			return new Matrix(3, 3, coefficients, null, Role.LAB_V4_TO_V2);
		}

		/**
		 * Returns the matrix that converts floating-point L*a*b* to the PCS encoding.
		 *
		 * @return the matrix.
		 */
		static Matrix fromLabFloat() {
			var coefficients = new double[9];
			// L* 100 maps to 1.0. With the 128/255 offset, a* or b* of -128 maps to 0, 0 maps to
			// about 0.502, and 127 maps to 1.0.
			coefficients[0] = 1 / 100D;
			coefficients[4] = coefficients[8] = 1 / 255D;
			var offset = new double[3];
			offset[1] = offset[2] = 128 / 255D;
			return new Matrix(3, 3, coefficients, offset, Role.LAB_FLOAT_TO_PCS);
		}

		/**
		 * Returns the matrix that converts the PCS encoding to floating-point L*a*b*.
		 *
		 * @return the matrix.
		 */
		static Matrix toLabFloat() {
			var coefficients = new double[9];
			// This undoes fromLabFloat: 1.0 in the first channel gives L* 100, and 0 in the others
			// gives -128.
			coefficients[0] = 100;
			coefficients[4] = coefficients[8] = 255;
			var offset = new double[3];
			offset[1] = offset[2] = -128;
			return new Matrix(3, 3, coefficients, offset, Role.PCS_TO_LAB_FLOAT);
		}

		/**
		 * Returns the matrix that converts a floating-point XYZ number to the 16-bit PCS encoding.
		 *
		 * @return the matrix.
		 */
		static Matrix fromXyzFloat() {
			// The 16-bit PCS puts XYZ 1.0 at word 32768, so 1.0 becomes 32768/65535, about
			// 0.500008.
			double scale = 32768D / 65535;
			var coefficients = new double[9];
			coefficients[0] = coefficients[4] = coefficients[8] = scale;
			return new Matrix(3, 3, coefficients, null, Role.XYZ_FLOAT_TO_PCS);
		}

		/**
		 * Returns the matrix that converts the 16-bit PCS encoding to a floating-point XYZ number.
		 *
		 * @return the matrix.
		 */
		static Matrix toXyzFloat() {
			// 65535/32768 equals 1.999969482421875, the same divisor LabToXyz and XyzToLab use.
			double scale = 65535D / 32768;
			var coefficients = new double[9];
			coefficients[0] = coefficients[4] = coefficients[8] = scale;
			return new Matrix(3, 3, coefficients, null, Role.PCS_TO_XYZ_FLOAT);
		}

		@Override Kind kind() {
			return Kind.MATRIX;
		}

		/**
		 * in and out must not be the same array, since out[0] is written before in[0] is read for
		 * later rows.
		 */
		@Override void evaluate(float[] in, float[] out) {
			for (int i = 0; i < outputs; i++) {
				double sum = 0;
				for (int j = 0; j < inputs; j++) {
					// coefficients[i * inputs + j] holds row i, column j. The sum is accumulated
					// in double precision.
					sum += in[j] * coefficients[i * inputs + j];
				}
				if (offset != null) {
					sum += offset[i];
				}
				out[i] = (float) sum;
			}
		}
	}

	/**
	 * A stage of a multi-dimensional color look-up table.
	 */
	static final class Clut extends Stage {

		/** The grid points per input channel. */
		final int[] grid;

		/** The nodes, of outputs channels each. */
		final int[] table;

		/** The interpolator. */
		final Interpolator interpolator;

		/**
		 * Constructs a stage of a multi-dimensional color look-up table.
		 *
		 * @param grid    the grid points per input channel.
		 * @param outputs the count of output channels.
		 * @param table   the nodes.
		 * @param trilinear if trilinear interpolation should be used.
		 * @param role    what the stage means in color terms.
		 */
		Clut(int[] grid, int outputs, int[] table, boolean trilinear, Role role) {
			super(grid.length, outputs, role);
			this.grid = grid.clone();
			// The table is kept by reference and shared with trilinear copies, so the caller must
			// not change it afterwards.
			this.table = table;
			interpolator = new Interpolator(this.grid, outputs, table, trilinear);
		}

		/**
		 * Returns this stage's copy with trilinear interpolation.
		 *
		 * @return the copy.
		 */
		Clut trilinear() {
			return new Clut(grid, outputs, table, true, role);
		}

		@Override Kind kind() {
			return Kind.CLUT;
		}

		@Override void evaluate(float[] in, float[] out) {
			// This allocates fresh buffers on every call. Repeated callers should obtain scratch()
			// once and use the three-argument form.
			evaluate(in, out, scratch());
		}

		@Override Object scratch() {
			return new Words(new int[inputs], new int[outputs], interpolator.scratch());
		}

		/**
		 * The scratch must come from this stage's scratch(), or the cast fails. Its buffers are
		 * overwritten on each call, so one scratch must not serve two threads at once.
		 */
		@Override void evaluate(float[] in, float[] out, Object scratch) {
			var words = (Words) scratch;
			int[] in16 = words.in(), out16 = words.out();
			for (int i = 0; i < inputs; i++) {
				// Inputs are taken in [0, 1] and scaled to 16-bit words. Outputs are divided back
				// by 65535.
				in16[i] = ColorMath.saturateWord(in[i] * 65535D);
			}
			interpolator.evaluate(in16, out16, words.levels());
			for (int i = 0; i < outputs; i++) {
				out[i] = out16[i] / 65535F;
			}
		}

		/** The reusable buffers of the 16-bit evaluations. */
		private record Words(int[] in, int[] out, int[][] levels) {
		}
	}

	/**
	 * A stage of a floating-point multi-dimensional color look-up table.
	 */
	static final class FloatClut extends Stage {

		/** The interpolator. */
		final FloatInterpolator interpolator;

		FloatClut(int[] grid, int outputs, float[] table) {
			// This reports Kind.CLUT like Clut, so code switching on kind sees both classes. The
			// role is always PLAIN.
			super(grid.length, outputs, Role.PLAIN);
			interpolator = new FloatInterpolator(grid.clone(), outputs, table);
		}

		@Override Kind kind() {
			return Kind.CLUT;
		}

		@Override void evaluate(float[] in, float[] out) {
			interpolator.evaluate(in, out);
		}

		@Override Object scratch() {
			return interpolator.scratch();
		}

		/**
		 * The scratch must come from this stage's scratch().
		 */
		@Override void evaluate(float[] in, float[] out, Object scratch) {
			interpolator.evaluate(in, out, (float[][]) scratch);
		}
	}

	/**
	 * Translates a value of one named color, a 16-bit word, to outputs PCS channels.
	 */
	static final class NamedColor extends Stage {

		/** The values in the PCS encoding, outputs per color. */
		private final int[] values;

		/**
		 * Constructs a named color translation.
		 *
		 * @param outputs the count of output channels.
		 * @param values  the values in the PCS encoding.
		 */
		NamedColor(int outputs, int[] values) {
			super(1, outputs, Role.PLAIN);
			// The values are kept by reference and never copied.
			this.values = values;
		}

		/**
		 * Returns the count of named colors.
		 *
		 * @return the count.
		 */
		int colors() {
			// Integer division ignores any trailing partial entry.
			return values.length / outputs;
		}

		@Override Kind kind() {
			return Kind.NAMED_COLOR;
		}

		@Override void evaluate(float[] in, float[] out) {
			// Color c is selected by the input c / 65535; for example, color 2 needs 2/65535.
			int c = ColorMath.saturateWord(in[0] * 65535D);
			// An index past the known colors yields black.
			if (c >= colors()) {
				for (int i = 0; i < outputs; i++) {
					out[i] = 0;
				}
				return;
			}
			for (int i = 0; i < outputs; i++) {
				out[i] = (float) (values[c * outputs + i] / 65535D);
			}
		}
	}

	/**
	 * A stage of the conversion of encoded PCS L*a*b* to XYZ, as output to CIE XYZ.
	 */
	static final class LabToXyz extends Stage {

		LabToXyz() {
			super(3, 3, Role.PLAIN);
		}

		@Override Kind kind() {
			return Kind.LAB_TO_XYZ;
		}

		@Override void evaluate(float[] in, float[] out) {
			// Decodes L*a*b*, then scales by the D50 white point into the 16-bit PCS XYZ encoding.
			double fY = (in[0] * 100D + 16D) / 116D;
			// The encoded a* is decoded as in * 255 - 128; 0.002 is 1/500, as 0.005 below is
			// 1/200.
			double fX = fY + 0.002 * (in[1] * 255D - 128D);
			double fZ = fY - 0.005 * (in[2] * 255D - 128D);
			// For white (L* 100, a* and b* at 128/255) each f is 1, so X becomes 0.9642 /
			// 1.999969482421875, about 0.4821.
			out[0] = (float) (ColorMath.labInverse(fX) * 0.9642 / 1.999969482421875);
			out[1] = (float) (ColorMath.labInverse(fY) * 1.0 / 1.999969482421875);
			out[2] = (float) (ColorMath.labInverse(fZ) * 0.8249 / 1.999969482421875);
		}
	}

	/**
	 * A stage of the conversion of a CIE XYZ to encoded PCS L*a*b*, as input from CIE XYZ.
	 */
	static final class XyzToLab extends Stage {

		XyzToLab() {
			super(3, 3, Role.PLAIN);
		}

		@Override Kind kind() {
			return Kind.XYZ_TO_LAB;
		}

		@Override void evaluate(float[] in, float[] out) {
			// Decodes the 16-bit PCS XYZ relative to the D50 white point, then encodes L*a*b* into [0, 1].
			double fX = ColorMath.labForward(in[0] * 1.999969482421875 / 0.9642);
			double fY = ColorMath.labForward(in[1] * 1.999969482421875 / 1.0);
			double fZ = ColorMath.labForward(in[2] * 1.999969482421875 / 0.8249);
			// These use the same [0, 1] layout as fromLabFloat. Results outside the encodable
			// range are not clamped here.
			out[0] = (float) ((116 * fY - 16) / 100);
			out[1] = (float) ((500 * (fX - fY) + 128) / 255);
			out[2] = (float) ((200 * (fY - fZ) + 128) / 255);
		}
	}
}
