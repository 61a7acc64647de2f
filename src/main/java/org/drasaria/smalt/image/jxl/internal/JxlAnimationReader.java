/*
 * Walks every frame header of a JPEG XL codestream without decoding pixels, counting keyframes and
 * applying frame limits, then rewinds the stream so it can be read again from the start.
 */
package org.drasaria.smalt.image.jxl.internal;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.image.AnimationReader;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.internal.limits.LimitChecks;

public final class JxlAnimationReader implements AnimationReader {
	public static int countKeyframes(JxlCodestream codestream, MediaLimits limits) {
		int n = 0;
		long frames = 0;
		while (!codestream.finished()) {
			FrameHeader frame = codestream.skipFrame();
			// With maxFrames of 10, the loop throws once the total passes 56.
			frames++;
			// Caps all frames, non-keyframes included, relative to the keyframe limit
			if (frames > (long) limits.maxFrames() * 4L + 16L) {
				throw new MediaException.LimitExceeded("too many JPEG XL frames");
			}
			if (frame.isKeyframe()) {
				n++;
				LimitChecks.checkFrames(limits, n);
			}
		}
		// Only reached when the stream finishes without a limit being exceeded.
		codestream.rewind();
		return n;
	}
}
