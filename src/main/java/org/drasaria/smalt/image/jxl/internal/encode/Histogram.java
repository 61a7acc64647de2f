/*
 * Counts symbol occurrences and measures their coding cost in bits, so that histograms can be
 * compared by how much cost merging them adds. The entropy field is a cache that only
 * computeEntropy fills, and distance reads the cached values of both inputs, so each must be
 * refreshed after its last add.
 */
package org.drasaria.smalt.image.jxl.internal.encode;

import java.util.Arrays;

/// Frequency histogram of coded symbols with its cached entropy.
final class Histogram {
	int[] data;
	long total;
	double entropy;

	Histogram() {
		this.data = new int[16];
	}

	Histogram(Histogram other) {
		this.data = other.data.clone();
		this.total = other.total;
		this.entropy = other.entropy;
	}

	void add(int symbol) {
		if (symbol >= data.length) {
			// The array grows to double its length, or just enough for the symbol if that is
			// larger: symbol 40 in a 16-entry array gives 41 entries.
			data = Arrays.copyOf(data, Math.max(symbol + 1, data.length * 2));
		}
		data[symbol]++;
		total++;
	}

	void add(Histogram other) {
		if (other.data.length > data.length) {
			data = Arrays.copyOf(data, other.data.length);
		}
		for (int i = 0; i < other.data.length; i++) {
			data[i] += other.data[i];
		}
		total += other.total;
	}

	void clear() {
		Arrays.fill(data, 0);
		total = 0;
		entropy = 0;
	}

	int alphabetSize() {
		for (int i = data.length - 1; i >= 0; i--) {
			if (data[i] != 0) {
				return i + 1;
			}
		}
		// An empty histogram reports an alphabet size of 1.
		return 1;
	}

	double computeEntropy() {
		entropy = entropyOf(data, data.length, total);
		return entropy;
	}

	/**
	 * Returns total bits, not bits per symbol: counts 2 and 2 out of 4 give 2 + 2 = 4. A count
	 * equal to the total costs zero and is skipped.
	 */
	static double entropyOf(int[] counts, int n, long total) {
		if (total == 0) {
			return 0;
		}
		double inv = 1.0 / total;
		double sum = 0;
		for (int i = 0; i < n; i++) {
			int c = counts[i];
			if (c == 0 || c == total) {
				continue;
			}
			sum -= c * log2(c * inv);
		}
		return sum;
	}

	/// Approximate entropy change from merging two histograms.
	static double distance(Histogram a, Histogram b) {
		if (a.total == 0 || b.total == 0) {
			return 0;
		}
		long total = a.total + b.total;
		double inv = 1.0 / total;
		double sum = 0;
		int n = Math.max(a.data.length, b.data.length);
		for (int i = 0; i < n; i++) {
			long c = (i < a.data.length ? a.data[i] : 0) + (i < b.data.length ? b.data[i] : 0);
			if (c == 0 || c == total) {
				continue;
			}
			sum -= c * log2(c * inv);
		}
		return sum - a.entropy - b.entropy;
	}

	static double log2(double x) {
		// The constant is 1/ln 2, and StrictMath gives the same results on every platform.
		return StrictMath.log(x) * 1.4426950408889634;
	}
}
