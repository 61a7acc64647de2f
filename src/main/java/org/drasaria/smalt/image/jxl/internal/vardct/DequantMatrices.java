package org.drasaria.smalt.image.jxl.internal.vardct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.modular.MaTree;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.modular.ModularImage;

/**
 * The dequantization matrices of a frame, either the built-in defaults or parameters and raw weights
 * signalled in the bitstream, one set of three channels per matrix type.
 */
public final class DequantMatrices {
	/**
	 * Indexed [set][channel]; each matrix is row-major, TransformType.matrixWidth(set) wide and
	 * matrixHeight(set) tall.
	 */
	private final float[][][] matrices;
	// The same matrices with rows and columns swapped, used for transform types that need a transpose.
	private final float[][][] transposed;
	/// The raw weights of matrix set 0 when they were signalled with a denominator of 1/2040.
	private final int[][] jpegTables;

	private DequantMatrices(float[][][] matrices, float[][][] transposed, int[][] jpegTables) {
		this.matrices = matrices;
		this.transposed = transposed;
		this.jpegTables = jpegTables;
	}

	private static final class Params {
		int mode;
		/// `[channel][param]`
		float[][] fixed;
		/// `[channel][param]`
		float[][] dct;
		/// `[channel][param]`
		float[][] dct4;
		/// `mode == 7`.
		float denominator;
		/// `mode == 7`.
		int[][] raw;
	}

	// Band parameters shared by the default sets 11 to 16, after their first value.
	private static final float[] SEQ_A = new float[]{
		-1.025f, -0.78f, -0.65012f, -0.19041574f,
		-0.20819396f, -0.421064f, -0.32733846f};
	private static final float[] SEQ_B = new float[]{
		-0.30419582f, -0.36330363f, -0.3566038f,
		-0.34430745f, -0.33699593f, -0.30180866f,
		-0.27321684f};
	private static final float[] SEQ_C = new float[]{
		-1.2f, -1.2f, -0.8f,
		-0.7f, -0.7f, -0.4f,
		-0.5f};
	private static final float[][] DCT4X8_PARAMS = new float[][]{
		new float[]{2198.0505f, -0.96269625f, -0.7619425f, -0.65511405f},
		new float[]{764.36554f, -0.926302f, -0.967523f, -0.2784529f},
		new float[]{527.10754f, -1.4594386f, -1.4500821f, -1.5843723f}};
	private static final float[][] DCT4_PARAMS = new float[][]{
		new float[]{2200f, 0f, 0f, 0f},
		new float[]{392f, 0f, 0f, 0f},
		new float[]{112f, -0.25f, -0.25f, -0.5f}};
	// Frequencies of the 4x4 AFV positions, used to interpolate their weights.
	private static final float[] AFV_FREQS = new float[]{
		0f, 0f, 0.8517779f, 5.3777843f,
		0f, 0f, 4.734748f, 5.4492455f,
		1.659827f, 4f, 7.275749f, 10.423227f,
		2.6629324f, 7.6306577f, 8.962389f, 12.971662f};

	/**
	 * Decodes the dequantization matrices. Errors out if any matrix has non-positive coefficients.
	 *
	 * @param bitDepth    bit depth passed to the Modular decoder of raw matrices
	 * @param globalTree  the global MA tree used by raw matrices
	 * @return the 17 matrix sets
	 */
	public static DequantMatrices read(JxlBitReader br, int bitDepth, int numLfGroups,
		MaTree globalTree, MediaLimits limits) {
		// One entry per matrix set; both the default and the signalled path fill all 17.
		Params[] params = new Params[17];
		// A single bit chooses the defaults for every set; otherwise each set carries its own
		// encoding mode.
		boolean allDefault = br.readBool();
		for (int set = 0; set < 17; set++) {
			if (allDefault) {
				params[set] = defaultParams(set);
			} else {
				// Each set decodes from its own stream id, one after another, starting at 1 + 3 *
				// numLfGroups.
				params[set] = readParams(br, set, bitDepth, 1 + numLfGroups * 3 + set, globalTree, limits);
			}
		}
		int[][] jpeg = null;
		// The denominator is a half-precision float, so it is compared after rounding its
		// reciprocal rather than for equality.
		if (params[0].mode == 7 && Math.round(1.0f / params[0].denominator) == 2040) {
			// Keep the raw weights of set 0 when they use a denominator of 1/2040.
			jpeg = params[0].raw;
		}

		float[][][] matrices = new float[17][][];
		float[][][] transposed = new float[17][3][];
		for (int set = 0; set < 17; set++) {
			matrices[set] = build(params[set], set);
			int width = TransformType.matrixWidth(set), height = TransformType.matrixHeight(set);
			for (int c = 0; c < 3; c++) {
				float[] m = matrices[set][c], mt = new float[m.length];
				for (int k = 0; k < mt.length; k++) {
					// k walks mt row by row, `height` per row, so mt[k] is m at row x, column y.
					// Example with width 8, height 4: k 5 gives x 1, y 1 and reads m[9].
					int x = k % height, y = k / height;
					mt[k] = m[x * width + y];
				}
				transposed[set][c] = mt;
			}
		}
		return new DequantMatrices(matrices, transposed, jpeg);
	}

	private static Params readParams(JxlBitReader br, int set, int bitDepth, int modGroup, MaTree globalTree, MediaLimits limits) {
		int mode = br.readBits(3);
		// Modes 1 to 5 describe fixed shapes, so they are only accepted for sets 0, 1, 2, 3, 9 and
		// 10.
		if (mode >= 1 && mode <= 5 &&
			set != 0 && set != 1 && set != 2 &&
			set != 3 && set != 9 && set != 10) {
			throw new MediaException.Malformed("invalid dequantization encoding for its transform");
		}
		Params p = new Params();
		switch (mode) {
			case 0: {
				// Use the built-in defaults.
				return defaultParams(set);
			}
			case 1: {
				// Three fixed weights per channel.
				p.mode = 1;
				p.fixed = readFixed(br, 3);
				for (int c = 0; c < 3; c++) {
					for (int k = 0; k < 3; k++) {
						p.fixed[c][k] *= 64f;
					}
				}
				break;
			}
			case 2: {
				// Six fixed weights per channel, one per 2x2 region pair.
				p.mode = 2;
				p.fixed = readFixed(br, 6);
				for (int c = 0; c < 3; c++) {
					for (int k = 0; k < 6; k++) {
						p.fixed[c][k] *= 64f;
					}
				}
				break;
			}
			case 3: {
				// 4x4 DCT bands with two fixed corrections.
				p.mode = 3;
				p.fixed = readFixed(br, 2);
				p.dct = readDctParams(br);
				break;
			}
			case 4: {
				// 8x4 DCT bands with one fixed correction.
				p.mode = 4;
				p.fixed = readFixed(br, 1);
				p.dct = readDctParams(br);
				break;
			}
			case 5: {
				// AFV: nine fixed values plus 8x4 and 4x4 DCT bands.
				p.mode = 5;
				p.fixed = readFixed(br, 9);
				for (int c = 0; c < 3; c++) {
					for (int k = 0; k < 6; k++) {
						// Only the first six AFV values are scaled. Values 6 to 8 are band ratios
						// that go through mult(), so scaling them would change the curve.
						p.fixed[c][k] *= 64f;
					}
				}
				p.dct = readDctParams(br);
				p.dct4 = readDctParams(br);
				break;
			}
			case 6: {
				// DCT bands only.
				p.mode = 0;
				p.dct = readDctParams(br);
				break;
			}
			case 7: {
				// Directly read the weights from a Modular blob.
				p.mode = 7;
				int width = TransformType.matrixWidth(set);
				int height = TransformType.matrixHeight(set);
				p.denominator = br.readF16();
				ArrayList<ModularChannel> out = new ArrayList<>(3);
				for (int c = 0; c < 3; c++) {
					// The channels are `width` wide and `height` tall, matching the matrix layout
					// build() expects.
					out.add(new ModularChannel(width, height, 0, 0));
				}
				ModularImage modular = ModularImage.read(br, out, globalTree, bitDepth, limits, true);
				int maxStream = modular.channels().size();
				modular.decode(br, modGroup, maxStream);
				List<ModularChannel> finished = modular.finish();
				p.raw = new int[3][];
				for (int c = 0; c < 3; c++) {
					p.raw[c] = finished.get(c).data;
				}
				break;
			}
			default:
				throw new MediaException.Malformed("invalid dequantization encoding " + mode);
		}
		return p;
	}

	private static float[][] readFixed(JxlBitReader br, int count) {
		float[][] out = new float[3][count];
		for (int c = 0; c < 3; c++) {
			for (int k = 0; k < count; k++) {
				out[c][k] = br.readF16();
			}
		}
		return out;
	}

	private static float[][] readDctParams(JxlBitReader br) {
		// 4 bits give 1 to 16 bands per channel.
		int count = br.readBits(4) + 1;
		float[][] out = new float[3][count];
		for (int c = 0; c < 3; c++) {
			for (int k = 0; k < count; k++) {
				out[c][k] = br.readF16();
			}
		}
		for (int c = 0; c < 3; c++) {
			// Only the first band is an absolute weight. The rest are ratios handled by mult(), so
			// they stay unscaled.
			out[c][0] *= 64f;
		}
		return out;
	}

	private static float[][] commonSequence(float a0, float a1, float a2) {
		return new float[][]{prepend(a0, SEQ_A), prepend(a1, SEQ_B), prepend(a2, SEQ_C)};
	}

	private static float[] prepend(float first, float[] rest) {
		float[] out = new float[rest.length + 1];
		out[0] = first;
		System.arraycopy(rest, 0, out, 1, rest.length);
		return out;
	}

	/** The built-in default parameters for a matrix set. */
	private static Params defaultParams(int set) {
		Params p = new Params();
		switch (set) {
			case 0:
				p.dct = new float[][]{
					new float[]{3150f, 0f, -0.4f, -0.4f, -0.4f, -2f},
					new float[]{560f, 0f, -0.3f, -0.3f, -0.3f, -0.3f},
					new float[]{512f, -2f, -1f, 0f, -1f, -2f}};
				break;
			case 1:
				p.mode = 1;
				p.fixed = new float[][]{new float[]{280f, 3160f, 3160f}, new float[]{60f, 864f, 864f}, new float[]{18f, 200f, 200f}};
				break;
			case 2:
				p.mode = 2;
				p.fixed = new float[][]{
					new float[]{3840, 2560, 1280, 640, 480, 300},
					new float[]{960, 640, 320, 180, 140, 120},
					new float[]{640, 320, 128, 64, 32, 16}};
				break;
			case 3:
				p.mode = 3;
				p.fixed = new float[][]{new float[]{1f, 1f}, new float[]{1f, 1f}, new float[]{1f, 1f}};
				p.dct = copy(DCT4_PARAMS);
				break;
			case 4:
				p.dct = new float[][]{
					new float[]{8996.873f, -1.3000778f, -0.4942453f, -0.43909377f, -0.6350102f, -0.9017726f, -1.6162099f},
					new float[]{3191.4836f, -0.67424583f, -0.80745816f, -0.4492584f, -0.3586544f, -0.3132239f, -0.37615025f},
					new float[]{1157.504f, -2.0531423f, -1.4f, -0.5068713f, -0.4270873f, -1.4856834f, -4.920914f}};
				break;
			case 5:
				p.dct = new float[][]{
					new float[]{15718.408f, -1.025f, -0.98f, -0.9012f, -0.4f, -0.48819396f, -0.421064f, -0.27f},
					new float[]{7305.7637f, -0.8041958f, -0.76330364f, -0.5566038f, -0.49785304f, -0.43699592f, -0.40180868f, -0.27321684f},
					new float[]{3803.5317f, -3.0607336f, -2.041327f, -2.023565f, -0.54953897f, -0.4f, -0.4f, -0.3f}};
				break;
			case 6:
				p.dct = new float[][]{
					new float[]{7240.7734f, -0.7f, -0.7f, -0.2f, -0.2f, -0.2f, -0.5f},
					new float[]{1448.1547f, -0.5f, -0.5f, -0.5f, -0.2f, -0.2f, -0.2f},
					new float[]{506.85413f, -1.4f, -0.2f, -0.5f, -0.5f, -1.5f, -3.6f}};
				break;
			case 7:
				p.dct = new float[][]{
					new float[]{16283.249f, -1.7812846f, -1.6309059f, -1.0382179f, -0.85f, -0.7f, -0.9f, -1.2360638f},
					new float[]{5089.1577f, -0.3200494f, -0.3536285f, -0.3034f, -0.61f, -0.5f, -0.5f, -0.6f},
					new float[]{3397.7761f, -0.32132736f, -0.3450762f, -0.7034f, -0.9f, -1f, -1f, -1.1754606f}};
				break;
			case 8:
				p.dct = new float[][]{
					new float[]{13844.971f, -0.971138f, -0.658f, -0.42026f, -0.22712f, -0.2206f, -0.226f, -0.6f},
					new float[]{4798.964f, -0.6112531f, -0.8377079f, -0.7901486f, -0.26927274f, -0.38272768f, -0.22924222f, -0.20719099f},
					new float[]{1807.2369f, -1.2f, -1.2f, -0.7f, -0.7f, -0.7f, -0.4f, -0.5f}};
				break;
			case 9:
				p.mode = 4;
				p.fixed = new float[][]{new float[]{1f}, new float[]{1f}, new float[]{1f}};
				p.dct = copy(DCT4X8_PARAMS);
				break;
			case 10:
				p.mode = 5;
				p.fixed = new float[][]{
					new float[]{3072f, 3072f, 256f, 256f, 256f, 414f, 0f, 0f, 0f},
					new float[]{1024f, 1024f, 50f, 50f, 50f, 58f, 0f, 0f, 0f},
					new float[]{384f, 384f, 12f, 12f, 12f, 22f, -0.25f, -0.25f, -0.25f}};
				p.dct = copy(DCT4X8_PARAMS);
				p.dct4 = copy(DCT4_PARAMS);
				break;
			case 11:
				p.dct = commonSequence(23966.166f, 8380.191f, 4493.024f);
				break;
			case 12:
				p.dct = commonSequence(15358.898f, 5597.3604f, 2919.9617f);
				break;
			case 13:
				p.dct = commonSequence(47932.332f, 16760.383f, 8986.048f);
				break;
			case 14:
				p.dct = commonSequence(30717.797f, 11194.721f, 5839.9233f);
				break;
			case 15:
				p.dct = commonSequence(95864.664f, 33520.766f, 17972.096f);
				break;
			default:
				p.dct = commonSequence(61435.594f, 24209.441f, 12979.847f);
				break;
		}
		return p;
	}

	/**
	 * Each Params gets its own arrays, so nothing written to them reaches the static tables.
	 */
	private static float[][] copy(float[][] src) {
		float[][] out = new float[src.length][];
		for (int i = 0; i < src.length; i++) {
			out[i] = src[i].clone();
		}
		return out;
	}

	/** Piecewise-exponential interpolation between the bands. */
	private static float interpolate(float pos, float max, float[] bands) {
		if (bands.length == 1) {
			return bands[0];
		}
		// At `pos` close to `max`, `index` must be close to the last item.
		float scaled = pos * (bands.length - 1) / max;
		int index = (int) scaled;
		float frac = scaled - index;
		float a = bands[index], b = bands[index + 1];
		return a * (float) StrictMath.pow(b / a, frac);
	}

	private static float mult(float x) {
		// Maps any finite x to a positive ratio: 1 gives 2, 0 gives 1, -1 gives 0.5. Negative
		// parameters therefore shrink the next band instead of flipping its sign.
		return x > 0f ? 1f + x : 1f / (1f - x);
	}

	/** Generates a DCT matrix for the given coefficient band multipliers. */
	private static float[] dctWeights(float[] params, int width, int height) {
		// Bands are running products, so a single bad ratio makes every later band bad. The `!(>
		// 0)` form also rejects NaN.
		float[] bands = new float[params.length];
		bands[0] = params[0];
		for (int i = 1; i < params.length; i++) {
			bands[i] = bands[i - 1] * mult(params[i]);
			if (!(bands[i] > 0f)) {
				throw new MediaException.Malformed("dequantization band not positive");
			}
		}
		if (!(bands[0] > 0f)) {
			throw new MediaException.Malformed("dequantization band not positive");
		}
		float[] out = new float[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				float dx = (float) x / (width - 1);
				float dy = (float) y / (height - 1);
				float distance = (float) Math.sqrt(dx * dx + dy * dy);
				// The largest distance is sqrt(2), at the far corner. The epsilon keeps pos below
				// max, so interpolate never reads one band too far.
				out[y * width + x] = interpolate(distance, (float) Math.sqrt(2.0) + 1e-6f, bands);
			}
		}
		return out;
	}

	/** Converts parameters into per-channel dequantization matrices. */
	private static float[][] build(Params p, int set) {
		int width = TransformType.matrixWidth(set), height = TransformType.matrixHeight(set);
		float[][] out = new float[3][];
		for (int c = 0; c < 3; c++) {
			float[] w;
			switch (p.mode) {
				case 0 -> w = dctWeights(p.dct[c], width, height);
				case 1 -> {
					// 8x8 layout: index 0 is the DC position, 1 and 8 are its right and lower
					// neighbours, 9 is the diagonal. Every other cell takes the first value.
					w = new float[64];
					Arrays.fill(w, p.fixed[c][0]);
					w[0] = 1.0f;
					w[1] = w[8] = p.fixed[c][1];
					w[9] = p.fixed[c][2];
				}
				case 2 -> {
					w = new float[64];
					w[0] = 1.0f;
					for (int i = 0; i < 6; i++) {
						float v = p.fixed[c][i];
						// `at` runs 1, 1, 2, 2, 4, 4. Even i fill the strip beside and below the
						// square before it; odd i fill the square at..2*at-1. Together they cover
						// all 63 cells after index 0.
						int at = 1 << (i / 2);
						if (i % 2 == 0) { // different formulas for horizontal and vertical positions
							for (int y = 0; y < at; y++) {
								for (int x = at; x < at * 2; x++) {
									w[y * 8 + x] = v; // horizontal
									w[x * 8 + y] = v; // vertical
								}
							}
						} else {
							for (int y = at; y < at * 2; y++) {
								for (int x = at; x < at * 2; x++) {
									w[y * 8 + x] = v; // square
								}
							}
						}
					}
				}
				case 3 -> {
					float[] dctWeights = dctWeights(p.dct[c], 4, 4);
					w = new float[64];
					// Each 4x4 weight fills a 2x2 cell of the 8x8 matrix: rows 2y and 2y+1,
					// columns 2x and 2x+1.
					for (int y = 0; y < 4; y++) {
						for (int x = 0; x < 4; x++) {
							float v = dctWeights[y * 4 + x];
							w[y * 16 + x * 2] = w[y * 16 + x * 2 + 1] = v;
							w[(y * 2 + 1) * 8 + x * 2] = w[(y * 2 + 1) * 8 + x * 2 + 1] = v;
						}
					}
					// control fine dequantization weights
					w[1] /= p.fixed[c][0];
					w[8] /= p.fixed[c][0];
					w[9] /= p.fixed[c][1];
				}
				case 4 -> {
					float[] dctWeights = dctWeights(p.dct[c], 8, 4);
					w = new float[64];
					for (int y = 0; y < 4; y++) {
						// Each row of the 8x4 matrix is written to both rows 2y and 2y+1 of the
						// 8x8 matrix.
						System.arraycopy(dctWeights, y * 8, w, y * 16, 8);
						System.arraycopy(dctWeights, y * 8, w, y * 16 + 8, 8);
					}
					// control fine dequantization weight
					w[8] /= p.fixed[c][0];
				}
				case 5 -> w = afvWeights(p.fixed[c], p.dct[c], p.dct4[c]);
				// Only mode 7 reaches here, since p.mode is only ever 0 to 5 or 7.
				default -> { // 7: raw weights scaled by the denominator, used without inversion
					w = new float[width * height];
					for (int i = 0; i < w.length; i++) {
						w[i] = p.raw[c][i] * p.denominator;
					}
				}
			}
			if (p.mode != 7) {
				for (int i = 0; i < w.length; i++) {
					w[i] = 1f / w[i];
				}
			}
			for (float v : w) {
				// The negated comparisons also reject NaN. Every kept weight lies in (0, 1e8).
				if (!(v < 1e8f) || !(v > 0f)) {
					throw new MediaException.Malformed("dequantization weight not positive or too large");
				}
			}
			out[c] = w;
		}
		return out;
	}

	/** The AFV weights of one channel. */
	private static float[] afvWeights(float[] params, float[] dct, float[] dct4) {
		// 8x4 DCT weights.
		float[] dctWeights = dctWeights(dct, 8, 4);
		// 4x4 DCT weights.
		float[] dct4Weights = dctWeights(dct4, 4, 4);
		// Unlike dctWeights, these bands are not checked here. A non-positive result is only
		// caught by the final weight check in build().
		float[] bands = new float[4];
		bands[0] = params[5];
		for (int i = 1; i < 4; i++) {
			bands[i] = bands[i - 1] * mult(params[5 + i]);
		}
		// The base and top of the interpolated range are the frequencies at index 2 and index 15.
		// Every interpolated position lies in between, so pos stays non-negative.
		float freqLo = AFV_FREQS[2];
		float freqHi = AFV_FREQS[15];
		float[] w = new float[64];
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				float v;
				if (x == 0 && y == 0) {
					v = 1f;
				} else if (x == 0 && y == 1) {
					v = params[2];
				} else if (x == 1 && y == 0) {
					v = params[3];
				} else if (x == 1 && y == 1) {
					v = params[4];
				} else {
					v = interpolate(AFV_FREQS[y * 4 + x] - freqLo, freqHi - freqLo + 1e-6f, bands);
				}
				// (x,y) -> (2x, 2y)
				w[(2 * x) + (16 * y)] = v;
			}
		}
		// DCT8
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 8; x++) {
				// Odd rows take the 8x4 DCT weights.
				w[16 * y + 8 + x] = (y == 0 && x == 0) ? params[0] : dctWeights[y * 8 + x];
			}
		}
		// DCT4
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				// Even rows, odd columns take the 4x4 DCT weights.
				w[2 * x + 16 * y + 1] = (y == 0 && x == 0) ? params[1] : dct4Weights[y * 4 + x];
			}
		}
		return w;
	}

	/** Gets a matrix in the orientation used by the transform type. */
	public float[] matrix(int type, int channel) {
		// Several transform types share one matrix set. The type picks both the set and its
		// orientation.
		return TransformType.needsTranspose(type) ?
			transposed[TransformType.matrix(type)][channel] : matrices[TransformType.matrix(type)][channel];
	}
}
