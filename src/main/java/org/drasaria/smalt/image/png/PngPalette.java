package org.drasaria.smalt.image.png;

import java.lang.foreign.MemorySegment;

/// A deterministic PNG palette builder using open-addressing hash table.
final class PngPalette {
    /**
     * There are 1024 slots for at most 256 colors, so the table is never more than a quarter full
     * and every probe reaches an empty slot.
     */
    private final int[] keys = new int[1024];
    private final int[] values = new int[1024];
    private final int[] colors = new int[256];
    private int size;
    private int translucent;
    private boolean overflowed;
    private int last;
    private boolean hasLast;

    /// Builds a palette for a picture, or returns `null` if it has too many colors.
    static PngPalette of(final MemorySegment pixels, final long stride, final int width, final int height,
                         final boolean opaque) {
        var palette = new PngPalette();
        var mask = opaque ? 0xff000000 : 0;
        for (int y = 0; y < height; y++) {
            long o = y * stride;
            for (int x = 0; x < width; x++) {
                if (!palette.add(pixels.get(PngRowConverter.PIXEL, o + x * 4L) | mask)) return null;
            }
        }
        palette.order();
        return palette;
    }

    private static int hash(final int color) {
        // Multiplying by this odd constant and keeping the top 10 bits gives a slot from 0 to
        // 1023.
        return color * (int) 0x9e3779b9L >>> 22;
    }

    /// Adds an RGBA color to the palette and reports whether it fit.
    boolean add(final int color) {
        // A repeat of the previous color skips the probe. Once overflowed, every call returns
        // false.
        if (overflowed || (hasLast && color == last)) return !overflowed;
        last = color;
        hasLast = true;
        int slot = hash(color);
        // A zero value marks an empty slot, which is why stored values are index + 1.
        while (values[slot] != 0) {
            if (keys[slot] == color) return true;
            slot = slot + 1 & 1023;
        }
        // The 257th distinct color overflows. `of` then returns null.
        if (size == 256) {
            overflowed = true;
            return false;
        }
        keys[slot] = color;
        colors[size] = color;
        values[slot] = ++size;
        return true;
    }

    /// Finalizes color ordering so that non-opaque colors come first, as the PNG tRNS chunk expects.
    void order() {
        var ordered = new int[size];
        int next = 0;
        for (int i = 0; i < size; i++) {
            // Non-opaque colors come first so the tRNS chunk can stop after `translucent` entries.
            if ((colors[i] >>> 24) != 0xff) ordered[next++] = colors[i];
        }
        translucent = next;
        for (int i = 0; i < size; i++) {
            if ((colors[i] >>> 24) == 0xff) ordered[next++] = colors[i];
        }
        for (int i = 0; i < size; i++) {
            colors[i] = ordered[i];
            // Every color is already in the table, so `find` always hits here, and each slot is
            // updated to its new index + 1.
            values[find(ordered[i])] = i + 1;
        }
    }

    /// Returns the number of palette colors.
    int size() {
        return size;
    }

    /// Returns the number of non-opaque colors before alpha-255 colors.
    int translucentCount() {
        return translucent;
    }

    /// Returns the RGBA color at an index.
    int color(final int index) {
        return colors[index];
    }

    /// Returns the palette index for a color.
    int indexOf(final int color) {
        int slot = find(color);
        // A color not in the palette gives -1.
        return slot < 0 ? -1 : values[slot] - 1;
    }

    private int find(final int color) {
        int slot = hash(color);
        while (values[slot] != 0) {
            if (keys[slot] == color) return slot;
            slot = slot + 1 & 1023;
        }
        return -1;
    }
}
