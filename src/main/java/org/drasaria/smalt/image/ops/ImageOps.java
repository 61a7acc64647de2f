package org.drasaria.smalt.image.ops;

import java.util.Objects;

import org.drasaria.smalt.image.ChannelPicture;
import org.drasaria.smalt.image.ChromaFormat;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.Yuv16Picture;
import org.drasaria.smalt.image.YuvPicture;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.color.ColorTransform;
import org.drasaria.smalt.image.color.ColorTransformOptions;
import org.drasaria.smalt.internal.task.ParallelBands;

/// Conversions between picture formats and color spaces.
public final class ImageOps {
	/// Converts to 8-bit RGBA with {@linkplain ChromaUpsampling#TRIANGLE
	/// triangle} chroma upsampling.
	public static RgbaPicture toRgba(Picture picture) {
		try (var _ = ParallelBands.operation()) {
			return toRgba(picture, ChromaUpsampling.TRIANGLE);
		}
	}

	/// Converts to 8-bit RGBA: RGBA passes through unchanged, 16-bit RGBA
	/// narrows by rounded rescaling, YUV chroma is upsampled by `upsampling`,
	/// and channel pictures are packed.
	public static RgbaPicture toRgba(Picture picture, ChromaUpsampling upsampling) {
		try (var _ = ParallelBands.operation()) {
			Objects.requireNonNull(picture, "picture");
			Objects.requireNonNull(upsampling, "upsampling");
			try {
				return switch (picture) {
					// The same instance is returned, not a copy, so the caller shares its pixels.
					case RgbaPicture rgba -> rgba;
					case Rgba16Picture rgba -> HighDepth.toEightBit(rgba);
					case YuvPicture yuv -> yuvToRgba(yuv, upsampling, PictureBuffers.FRESH);
					case Yuv16Picture yuv -> DeepColor.toRgba(yuv, upsampling);
					// A ClassCastException here is a RuntimeException and is passed through
					// translate like the others.
					case ChannelPicture channels -> (RgbaPicture) ChannelOps.toPacked(channels, false);
				};
			} catch (RuntimeException ex) {
				throw OpChecks.translate(ex);
			}
		}
	}

	/// Converts to 16-bit RGBA with {@linkplain ChromaUpsampling#TRIANGLE
	/// triangle} chroma upsampling.
	public static Rgba16Picture toRgba16(Picture picture) {
		return toRgba16(picture, ChromaUpsampling.TRIANGLE);
	}

	/// Converts to 16-bit RGBA: 16-bit RGBA passes through unchanged, 8-bit
	/// RGBA widens by exact bit-replication, YUV chroma is upsampled by
	/// `upsampling`, and channel pictures are packed.
	public static Rgba16Picture toRgba16(Picture picture, ChromaUpsampling upsampling) {
		try (var _ = ParallelBands.operation()) {
			Objects.requireNonNull(picture, "picture");
			Objects.requireNonNull(upsampling, "upsampling");
			try {
				return switch (picture) {
					case Rgba16Picture rgba -> rgba;
					case RgbaPicture rgba -> HighDepth.toSixteenBit(rgba);
					case Yuv16Picture yuv -> DeepColor.toRgba16(yuv, upsampling);
					// 8-bit YUV is widened at depth 8, a shift of 0, so it goes through the float
					// high-depth path.
					case YuvPicture yuv -> DeepColor.toRgba16(HighDepth.toBitDepth(yuv, 8), upsampling);
					case ChannelPicture channels -> (Rgba16Picture) ChannelOps.toPacked(channels, true);
				};
			} catch (RuntimeException ex) {
				throw OpChecks.translate(ex);
			}
		}
	}

	/// Converts `picture` between color spaces.
	///
	/// Compiles a transform for the call: repeated conversions should
	/// {@linkplain ColorTransform#create(ColorProfile, ColorProfile,
	/// ColorTransformOptions) compile once} and use
	/// {@link #convertColor(Picture, ColorTransform)} instead.
	public static Picture convertColor(Picture picture, ColorProfile source,
	                                   ColorProfile target, ColorTransformOptions options) {
		try (var _ = ParallelBands.operation()) {
			Objects.requireNonNull(picture, "picture");
			// Exceptions thrown while compiling the transform are not passed through translate.
			return convertColor(picture, ColorTransform.create(source, target, options));
		}
	}

	/// Converts `picture` between color spaces using a compiled transform, the
	/// reusable form of {@link #convertColor(Picture, ColorProfile,
	/// ColorProfile, ColorTransformOptions)}.
	public static Picture convertColor(Picture picture, ColorTransform transform) {
		try (var _ = ParallelBands.operation()) {
			Objects.requireNonNull(picture, "picture");
			Objects.requireNonNull(transform, "transform");
			try {
				return ManagedColor.convert(picture, transform);
			} catch (RuntimeException ex) {
				throw OpChecks.translate(ex);
			}
		}
	}

	private static RgbaPicture yuvToRgba(YuvPicture yuv,
	                                     ChromaUpsampling upsampling, PictureBuffers context) {
		int width = yuv.width();
		int height = yuv.height();
		OpChecks.checkArray(4L * width * height);

		if (CicpColor.handles(yuv.color())) {
			RgbaPicture out = context.rgba(width, height, yuv.hasAlpha());
			CicpColor.toPacked(yuv, upsampling, null, out.pixels(), out.stride());
			return out;
		}

		ColorMatrix matrix = ColorMatrix.of(yuv.color());
		RgbaPicture out = context.rgba(width, height, yuv.hasAlpha());
		ChromaFormat format = yuv.chromaFormat();

		// Row mode: -1 gray, 0 full-width chroma, 1 nearest horizontal chroma,
		// 2 interpolated horizontal chroma, 3 as 2 but also blending two chroma
		// rows, 4 full-width chroma with the two rows blended up front.
		int mode;
		// Mode 4 applies only when chroma is full width but halved vertically and upsampling is
		// not nearest; with nearest the same layout uses mode 0 and row y >> 1. Mode 1 also does
		// no vertical blending.
		if (!format.hasChroma()) {
			mode = -1;
		} else if (format.shiftX() == 0) {
			mode = format.shiftY() == 1 && upsampling != ChromaUpsampling.NEAREST ? 4 : 0;
		} else if (upsampling == ChromaUpsampling.NEAREST || yuv.chromaWidth() <= 2) {
			mode = 1;
		} else {
			mode = format.shiftY() == 1 ? 3 : 2;
		}

		int bands = ParallelBands.bands(height, 8L * width * height);
		ParallelBands.run(bands, band -> yuvToRgbaRows(yuv, mode, matrix, out,
				ParallelBands.start(band, bands, height),
				ParallelBands.start(band + 1, bands, height)));
		return out;
	}

	private static void yuvToRgbaRows(YuvPicture yuv, int mode, ColorMatrix matrix,
	                                  RgbaPicture out, int from, int until) {
		ColorKernel kernel = ColorKernel.INSTANCE;
		int width = yuv.width();
		byte[] rgba = out.pixels();
		byte[] alpha = yuv.alpha();

		if (mode < 0) {
			for (int y = from; y < until; y++) {
				kernel.grayToRgba(yuv.y(), y * yuv.yStride(), alpha, y * yuv.alphaStride(), rgba,
						y * out.stride(), width, matrix);
			}
			return;
		}

		int shiftY = yuv.chromaFormat().shiftY();
		int chromaHeight = yuv.chromaHeight();
		if (mode == 4) {
			// Mode 4 always has full-width chroma, so these per-band rows need width entries.
			byte[] u = new byte[width];
			byte[] v = new byte[width];
			for (int y = from; y < until; y++) {
				int near = (y >> 1) * yuv.uvStride();
				boolean top = (y & 1) == 0;
				// An even row blends with the chroma row above and an odd row with the one below,
				// clamped at the top and bottom edges.
				int far = (top ? Math.max((y >> 1) - 1, 0)
						: Math.min((y >> 1) + 1, chromaHeight - 1)) * yuv.uvStride();
				// The rounding offset alternates between rows: near 100 and far 102 give 100 on an
				// even row and 101 on an odd row.
				int bias = top ? 1 : 2;
				// 3:1 blend of the nearer and farther chroma row
				for (int x = 0; x < width; x++) {
					u[x] = (byte) (((3 * (yuv.u()[near + x] & 0xff) + (yuv.u()[far + x] & 0xff) + bias) >> 2));
					v[x] = (byte) (((3 * (yuv.v()[near + x] & 0xff) + (yuv.v()[far + x] & 0xff) + bias) >> 2));
				}
				// The pre-blended rows are passed at offset 0 in mode 0, as full-width single-row
				// chroma.
				kernel.yuvToRgba(yuv.y(), y * yuv.yStride(), u, v, 0, 0,
						alpha, y * yuv.alphaStride(), rgba, y * out.stride(), width, 0, matrix);
			}
			return;
		}

		for (int y = from; y < until; y++) {
			int row = y >> shiftY;
			int row2 = row;
			// Outside mode 3 both row offsets are the same row; mode 3 picks the neighbor the same
			// way mode 4 does.
			if (mode == 3) {
				row2 = (y & 1) == 0 ? Math.max(row - 1, 0) : Math.min(row + 1, chromaHeight - 1);
			}
			kernel.yuvToRgba(yuv.y(), y * yuv.yStride(), yuv.u(), yuv.v(),
					row * yuv.uvStride(), row2 * yuv.uvStride(), alpha, y * yuv.alphaStride(), rgba,
					y * out.stride(), width, mode, matrix);
		}
	}
}
