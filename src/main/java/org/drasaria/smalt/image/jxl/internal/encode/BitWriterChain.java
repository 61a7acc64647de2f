package org.drasaria.smalt.image.jxl.internal.encode;

import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.io.MediaSink;

/// A chain of bit writers: a primary writer plus byte-aligned side sections, which concatenate
/// byte-wise.
public final class BitWriterChain {
	/**
	 * Sections in output order; their byte lengths are summed and copied in this order.
	 */
	private final List<JxlBitWriter> parts = new ArrayList<>();
	private JxlBitWriter tail;

	public BitWriterChain(int capacity) {
		this.tail = new JxlBitWriter(capacity);
		this.parts.add(tail);
	}

	/// The current tail, reopening a fresh one after a side section has been linked.
	public JxlBitWriter tail() {
		if (tail == null) {
			tail = new JxlBitWriter(256);
			parts.add(tail);
		}
		return tail;
	}

	/// Links a side section; the tail and the section must be byte-aligned.
	public void link(JxlBitWriter part) {
		requireAligned(part);
		parts.add(part);
		// Dropping the tail makes the next tail() open a fresh writer after this section, so later
		// bits never land ahead of it.
		tail = null;
	}

	/// Links every section of a byte-aligned child chain, checking all of them first.
	public void link(BitWriterChain other) {
		// Every section is checked before any is linked, so a misaligned one throws with this
		// chain unchanged.
		for (JxlBitWriter p : other.parts) {
			requireAligned(p);
		}
		for (JxlBitWriter p : other.parts) {
			link(p);
		}
	}

	private void requireAligned(JxlBitWriter part) {
		if ((tail != null && (tail.bitsWritten() & 7) != 0) || (part.bitsWritten() & 7) != 0) {
			throw new IllegalStateException("writer not byte-aligned");
		}
	}

	public int byteLength() {
		long len = 0;
		for (JxlBitWriter p : parts) {
			len += p.byteLength();
		}
		// The sum is kept in a long so an oversized total is reported rather than wrapped by the
		// int cast.
		if (len > 2147483639L) {
			throw new MediaException.LimitExceeded("JPEG XL file of " + len
				+ " bytes exceeds 2147483639 bytes");
		}
		return (int) len;
	}

	public byte[] toByteArray() {
		byte[] out = new byte[byteLength()];
		int off = 0;
		for (JxlBitWriter p : parts) {
			// Each section starts where the previous one ended, with no gaps.
			p.copyTo(out, off);
			off += p.byteLength();
		}
		return out;
	}

	/// Streams the chain into a sink, one section at a time without a concatenated copy.
	public void writeTo(MediaSink sink) {
		for (JxlBitWriter p : parts) {
			p.writeTo(sink);
		}
	}
}
