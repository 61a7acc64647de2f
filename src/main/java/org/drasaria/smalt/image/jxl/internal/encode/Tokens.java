package org.drasaria.smalt.image.jxl.internal.encode;

import java.util.Arrays;

/**
 * A buffer of {@code (context, raw value)} symbol tokens, gathered before entropy coding.
 */
public final class Tokens {

	private int[] contexts;
	private int[] values;
	/** Per-token length flag, allocated only when a length is ever recorded. */
	private boolean[] lengths;
	private int size;

	/** An empty buffer with a default initial capacity. */
	public Tokens() {
		this(64);
	}

	/** An empty buffer pre-sized to {@code capacity} tokens (at least 8). */
	public Tokens(int capacity) {
		contexts = new int[Math.max(8, capacity)];
		values = new int[Math.max(8, capacity)];
	}

	/** Appends an already unsigned-packed raw value for the given context. */
	public void add(int context, int value) {
		append(context, value, false);
	}

	/**
	 * Appends a length for the given context, marking the token as a length.
	 */
	void addLength(int context, int length) {
		// Allocated lazily at the current capacity; earlier tokens read as false, so they count as
		// non-lengths.
		if (lengths == null) lengths = new boolean[contexts.length];
		append(context, length, true);
	}

	private void append(int context, int value, boolean length) {
		if (size == contexts.length) {
			// Doubles the arrays; the 16 floor matters only if the capacity were ever 0.
			int grown = Math.max(16, size * 2);
			contexts = Arrays.copyOf(contexts, grown);
			values = Arrays.copyOf(values, grown);
			if (lengths != null) lengths = Arrays.copyOf(lengths, grown);
		}
		contexts[size] = context;
		values[size] = value;
		// Flags are written only once the array exists, which matches the lazy allocation above.
		if (lengths != null) lengths[size] = length;
		size++;
	}

	/** Whether token {@code i} was added as a length. */
	boolean isLength(int i) {
		return lengths != null && lengths[i];
	}

	/** Appends {@code value} as a signed residual, packed to an unsigned symbol. */
	public void addSigned(int context, int value) {
		add(context, packSigned(value));
	}

	/** Packs a signed residual to unsigned ({@code (n<<1) ^ (n>>31)}). */
	public static int packSigned(int n) {
		// Zigzag order: 0 to 0, -1 to 1, 1 to 2, -2 to 3.
		return (n << 1) ^ (n >> 31);
	}

	/** The token count. */
	public int size() {
		return size;
	}

	/** The context of token {@code i}. */
	public int context(int i) {
		return contexts[i];
	}

	/** The raw value of token {@code i}. */
	public int value(int i) {
		return values[i];
	}
}
