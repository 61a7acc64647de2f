/*
 * Holds a pixel rectangle whose compact constructor refuses a negative corner or a zero or
 * negative size; for example, width 0 throws.
 */
package org.drasaria.smalt.image.ops;

/**
 * A rectangle of an image in pixels: the top-left corner and a size of at least one pixel.
 *
 * <p>Whether it lies inside a given image is checked where the image size is known.
 */
public record Region(int x, int y, int width, int height) {
	public Region {
		if (x < 0 || y < 0 || width <= 0 || height <= 0) {
			throw new IllegalArgumentException("invalid region " + width + "x" + height + "+" + x + "+" + y);
		}
	}
}
