package org.drasaria.smalt.image.jxl.internal.encode;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.image.Channel;
import org.drasaria.smalt.image.Channel16Picture;
import org.drasaria.smalt.image.Channel8Picture;
import org.drasaria.smalt.image.ChannelFloatPicture;
import org.drasaria.smalt.image.ChannelPicture;
import org.drasaria.smalt.image.ChannelType;
import org.drasaria.smalt.image.Chromaticity;
import org.drasaria.smalt.image.ColorModel;
import org.drasaria.smalt.image.Picture;
import org.drasaria.smalt.image.PixelLayout;
import org.drasaria.smalt.image.Rgba16Picture;
import org.drasaria.smalt.image.RgbaPicture;
import org.drasaria.smalt.image.color.ColorProfile;
import org.drasaria.smalt.image.color.ColorTransform;
import org.drasaria.smalt.image.color.ProfileColorSpace;
import org.drasaria.smalt.image.jxl.internal.header.BitDepth;
import org.drasaria.smalt.image.jxl.internal.header.ColorEncoding;
import org.drasaria.smalt.image.jxl.internal.header.ExtraChannelInfo;
import org.drasaria.smalt.image.ops.ImageOps;

/**
 * Bridges a Smalt {@link Picture} to the codec {@link JxlImageEncoder.Source}, carrying the wanted depth, the
 * distinct alpha plane, all other extra channels (e.g. CMYK K), and the colour encoding
 * (sRGB, gray, or an ICC {@link ColorProfile}) of the flattened pixels.
 */
public final class PictureSource {

	/** IEEE binary32 depth. */
	private static final BitDepth FLOAT32 = new BitDepth(true, 32, 8);

	/**
	 * Maps a {@link Picture} onto a JXL encoder source: RGB/RGBA and channel pictures take their own paths, while any
	 * other picture is resolved to RGBA via {@link ImageOps#toRgba}.
	 *
	 * @param allowGray whether a single-channel image may be emitted as a one-channel (gray) source
	 */
	public static JxlImageEncoder.Source of(Picture picture, ColorProfile profile, int orientation, boolean lossless,
											boolean allowGray) {
		// Any picture that is not RGBA, RGBA16 or a channel picture is converted first, so the
		// second switch sees only these three kinds.
		Picture p = switch (picture) {
			case RgbaPicture r -> r;
			case Rgba16Picture r -> r;
			case ChannelPicture c -> c;
			default -> ImageOps.toRgba(picture);
		};
		return switch (p) {
			case RgbaPicture r -> fromRgba(r, profile, orientation, allowGray);
			case Rgba16Picture r -> fromRgba16(r, profile, orientation, allowGray);
			case ChannelPicture c -> fromChannels(c, profile, orientation);
			// Reached only if ImageOps.toRgba returns something other than the three kinds handled
			// above.
			default -> throw new AssertionError();
		};
	}

	private static JxlImageEncoder.Source fromRgba(RgbaPicture r, ColorProfile profile, int orientation, boolean allowGray) {
		return ofRgba(MemorySegment.ofArray(r.pixels()), r.stride(), r.width(), r.height(), r.hasAlpha(), profile, orientation, allowGray);
	}

	/**
	 * Splits 8-bit RGBA sample bytes into 8-bit colour planes plus an alpha plane.
	 */
	public static JxlImageEncoder.Source ofRgba(MemorySegment px, long stride, int w, int h, boolean hasAlpha,
												ColorProfile profile, int orientation, boolean allowGray) {
		// A grayscale image (all channels equal) is emitted as a single-channel gray source, only when the profile is
		// gray or absent; otherwise the three-channel path is used.
		boolean gray = allowGray && (profile == null || profile.colorSpace() == ProfileColorSpace.GRAY);
		// The gray test in the outer condition ends the scan after a mismatch; the break only
		// leaves the row.
		for (int y = 0; y < h && gray; y++) {
			for (int x = 0; x < w; x++) {
				// Stride is in bytes at 4 bytes per pixel; the offset is computed in long.
				long o = y * stride + x * 4L;
				byte r = px.get(ValueLayout.JAVA_BYTE, o);
				if (r != px.get(ValueLayout.JAVA_BYTE, o + 1) || r != px.get(ValueLayout.JAVA_BYTE, o + 2)) {
					gray = false;
					break;
				}
			}
		}
		List<int[]> planes = new ArrayList<>();
		// For gray, only the R plane is taken, since it equals G and B.
		int colors = gray ? 1 : 3;
		for (int c = 0; c < colors; c++) planes.add(plane(px, stride, w, h, c));
		List<int[]> extra = new ArrayList<>();
		List<ExtraChannelInfo> info = new ArrayList<>();
		if (hasAlpha) { // straight alpha
			extra.add(plane(px, stride, w, h, 3));
			info.add(alpha(BitDepth.DEFAULT, false));
		}
		return source(w, h, planes, BitDepth.DEFAULT, extra, info, profile, gray, orientation);
	}

	private static int[] plane(MemorySegment px, long stride, int w, int h, int c) {
		int[] plane = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				plane[y * w + x] = px.get(ValueLayout.JAVA_BYTE, y * stride + x * 4L + c) & 0xFF;
		return plane;
	}

	private static JxlImageEncoder.Source fromRgba16(Rgba16Picture r, ColorProfile profile, int orientation, boolean allowGray) {
		int w = r.width(), h = r.height();
		short[] px = r.pixels();
		int stride = r.stride();
		int bits = 16;
		// A gray Rgba16 (all channels equal, gray profile) is emitted as a single-channel 16-bit gray source.
		boolean gray = allowGray && profile != null && profile.colorSpace() == ProfileColorSpace.GRAY;
		for (int y = 0; y < h && gray; y++)
			for (int x = 0; x < w; x++) {
				// Here stride counts shorts, not bytes.
				int o = y * stride + x * 4;
				if (px[o] != px[o + 1] || px[o] != px[o + 2]) {
					gray = false;
					break;
				}
			}
		List<int[]> planes = new ArrayList<>();
		for (int c = 0; c < (gray ? 1 : 3); c++) planes.add(plane16(px, stride, w, h, 4, c, bits));
		List<int[]> extra = new ArrayList<>();
		List<ExtraChannelInfo> info = new ArrayList<>();
		BitDepth depth = new BitDepth(false, bits, 0);
		if (r.hasAlpha()) { // straight alpha
			extra.add(plane16(px, stride, w, h, 4, 3, bits));
			info.add(alpha(depth, false));
		}
		return source(w, h, planes, depth, extra, info, profile, gray, orientation);
	}

	/**
	 * Extracts one interleaved channel as an integer plane at {@code bits} precision: kept as-is for 16, rescaled
	 * otherwise.
	 */
	private static int[] plane16(short[] px, int stride, int w, int h, int channels, int c, int bits) {
		int[] plane = new int[w * h];
		int max = (1 << bits) - 1;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int v = px[y * stride + x * channels + c] & 0xFFFF;
				// For example, at 8 bits 65535 maps to 255 and 32768 to 128.
				plane[y * w + x] = bits == 16 ? v : (int) Math.round((double) v * max / 65535.0);
			}
		return plane;
	}

	private static JxlImageEncoder.Source fromChannels(ChannelPicture p, ColorProfile profile, int orientation) {
		PixelLayout layout = p.layout();
		int w = p.width(), h = p.height(), n = p.channelCount();
		ColorModel model = layout.colorModel();
		int colorCount = layout.colorChannels();
		boolean cmyk = model == ColorModel.CMYK;
		if (cmyk && (profile == null || profile.colorSpace() != ProfileColorSpace.CMYK))
			throw new IllegalArgumentException("a CMYK picture needs a CMYK color profile");
		// Read every channel as an integer plane at the layout's native sample type — 8-bit zero-extended, 16-bit kept,
		// float via its IEEE bits. CMYK inks are then inverted.
		int[][] all = new int[n][];
		BitDepth depth;
		switch (p) {
			case Channel8Picture c -> {
				depth = BitDepth.DEFAULT;
				for (int k = 0; k < n; k++) {
					all[k] = new int[w * h];
					for (int y = 0; y < h; y++)
						for (int x = 0; x < w; x++)
							all[k][y * w + x] = c.pixels()[y * c.stride() + x * n + k] & 0xFF;
				}
			}
			case Channel16Picture c -> {
				int bits = 16;
				depth = new BitDepth(false, bits, 0);
				for (int k = 0; k < n; k++) all[k] = plane16(c.pixels(), c.stride(), w, h, n, k, bits);
			}
			case ChannelFloatPicture c -> {
				depth = FLOAT32;
				for (int k = 0; k < n; k++) {
					all[k] = new int[w * h];
					for (int y = 0; y < h; y++)
						for (int x = 0; x < w; x++)
							all[k][y * w + x] = Float.floatToRawIntBits(c.pixels()[y * c.stride() + x * n + k]);
				}
			}
		}
		// For example, 255 at 8 bits and 65535 at 16 bits.
		int max = depth.floatSample() ? 0 : (1 << depth.bitsPerSample()) - 1; // unused for float samples
		if (cmyk)
			for (int k = 0; k < 4; k++) invert(all[k], depth, max);

		List<int[]> planes = new ArrayList<>();
		List<int[]> extra = new ArrayList<>();
		List<ExtraChannelInfo> info = new ArrayList<>();
		// CMYK keeps C, M and Y as colour planes; K becomes the first extra channel, ahead of the
		// layout's own extras.
		int colorPlanes = cmyk ? 3 : colorCount;
		for (int k = 0; k < colorPlanes; k++) planes.add(all[k]);
		// A CMYK frame carries K as a black extra channel.
		if (cmyk)
			extra.add(all[3]);
		if (cmyk)
			info.add(new ExtraChannelInfo(4, depth, 0, "", false, null, 0));
		for (int k = colorCount; k < n; k++) {
			Channel ch = layout.channel(k);
			extra.add(all[k]);
			info.add(extraInfo(ch.type(), ch.name(), depth));
		}
		// A single colour plane makes the source gray.
		return source(w, h, planes, depth, extra, info, profile, colorPlanes == 1, orientation);
	}

	/** Inverts CMYK inks in place. */
	private static void invert(int[] plane, BitDepth depth, int max) {
		for (int i = 0; i < plane.length; i++) {
			if (depth.floatSample())
				plane[i] = Float.floatToRawIntBits(1f - Float.intBitsToFloat(plane[i]));
			else
				plane[i] = max - plane[i];
		}
	}

	private static ExtraChannelInfo extraInfo(ChannelType type, String name, BitDepth depth) {
		// A null name becomes an empty label.
		String label = name == null ? "" : name;
		return switch (type) {
			case ALPHA -> alpha(depth, false);
			case PREMULTIPLIED_ALPHA -> alpha(depth, true);
			case DEPTH -> new ExtraChannelInfo(1, depth, 0, label, false, null, 0);
			case SELECTION_MASK -> new ExtraChannelInfo(3, depth, 0, label, false, null, 0);
			case THERMAL -> new ExtraChannelInfo(6, depth, 0, label, false, null, 0);
			case SPOT -> new ExtraChannelInfo(2, depth, 0, label, false, new float[]{0f, 0f, 0f, 0f}, 0);
			case BLACK -> new ExtraChannelInfo(4, depth, 0, label, false, null, 0);
			default -> new ExtraChannelInfo(16, depth, 0, label, false, null, 0);
		};
	}

	private static ExtraChannelInfo alpha(BitDepth depth, boolean premultiplied) {
		return new ExtraChannelInfo(0, depth, 0, "", premultiplied, null, 0);
	}

	private static JxlImageEncoder.Source source(int w, int h, List<int[]> planes, BitDepth depth, List<int[]> extra,
												 List<ExtraChannelInfo> info, ColorProfile profile, boolean gray,
												 int orientation) {
		// Without a profile, or with an sRGB one on colour data, a built-in encoding is used; otherwise the ICC
		// profile is attached.
		byte[] icc = null;
		ColorEncoding encoding;
		// Read as profile == null || (isSrgb && !gray); a gray picture with an sRGB profile takes
		// the ICC branch and is expanded to RGB below.
		if (profile == null || profile.isSrgb() && !gray)
			encoding = gray ? new ColorEncoding(false, 1, 1, null, 1, null, 13, 0, 1) : ColorEncoding.SRGB;
		else {
			int space = switch (profile.colorSpace()) {
				case GRAY -> 1;
				case RGB -> 0;
				default -> 3;
			};
			if (gray && space == 0) // a gray picture under an RGB profile is expanded to three planes
				return source(w, h, expand(planes), depth, extra, info, profile, false, orientation);
			boolean black = info.stream().anyMatch(e -> e.type() == 4);
			// A gray profile needs gray planes; any other non-RGB space needs a CMYK profile plus
			// a black extra channel, as fromChannels adds for K.
			if (space == 1 && !gray || space == 3 && (profile.colorSpace() != ProfileColorSpace.CMYK || !black))
				throw new IllegalArgumentException("a " + profile.colorSpace() + " color profile does not describe the picture's channels");
			encoding = new ColorEncoding(true, space, 1, null, 1, null, 13, 0, 1);
			icc = profile.toByteArray();
		}
		return new JxlImageEncoder.Source(w, h, planes, depth, extra, info, encoding, icc, orientation);
	}

	/** A single gray plane replicated to RGB, for a colour profile that names three channels. */
	private static List<int[]> expand(List<int[]> gray) {
		return List.of(gray.get(0), gray.get(0).clone(), gray.get(0).clone());
	}

	/**
	 * The source's colour planes converted through {@code profile} to linear Rec.2020 primaries with a D65 white
	 * point, as 16-bit samples.
	 */
	public static JxlImageEncoder.Source linearized(JxlImageEncoder.Source s, ColorProfile profile) {
		ColorProfile target = ColorProfile.rgb(
				new Chromaticity(0.708, 0.292), new Chromaticity(0.170, 0.797),
				new Chromaticity(0.131, 0.046), new Chromaticity(0.3127, 0.3290), 1.0);
		ColorTransform transform = ColorTransform.create(profile, target);
		int n = s.width() * s.height();
		// Reads as many colour planes as the profile has channels; s.color() must hold at least
		// that many.
		int in = profile.channels();
		// Widen the source planes to the 16-bit samples the transform consumes.
		short[] src = new short[n * in];
		int bits = s.depth().bitsPerSample();
		for (int i = 0; i < n; i++)
			for (int c = 0; c < in; c++) {
				int v;
				if (s.depth().floatSample()) {
					// Float samples are clamped to [0, 1]; 0.5 becomes 32768.
					float f = Math.clamp(Float.intBitsToFloat(s.color().get(c)[i]), 0f, 1f);
					v = Math.round(f * 65535f);
				} else
					v = (int) Math.round(s.color().get(c)[i] * 65535.0 / ((1L << bits) - 1));
				// The short cast keeps the 16-bit pattern; the & 0xffff below restores the
				// unsigned value.
				src[i * in + c] = (short) v;
			}
		short[] dst = new short[n * 3];
		transform.transform(src, 0, in, dst, 0, 3, n);
		List<int[]> planes = new ArrayList<>();
		for (int c = 0; c < 3; c++) {
			int[] plane = new int[n];
			for (int i = 0; i < n; i++) plane[i] = dst[i * 3 + c] & 0xffff;
			planes.add(plane);
		}
		// Rec.2020 primaries, D65 white, linear transfer.
		ColorEncoding nclx = new ColorEncoding(false, 0, 1, null, 9, null, 8, 0, 1);
		// Only the colour planes move to 16 bits; extra channels keep their original depth and
		// info.
		return new JxlImageEncoder.Source(s.width(), s.height(), planes, new BitDepth(false, 16, 0),
				s.extra(), s.extraInfo(), nclx, null, s.orientation());
	}

}
