package org.drasaria.smalt.image.jxl.internal.bitstream;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.drasaria.smalt.internal.compress.BrotliDecoder;
import org.drasaria.smalt.internal.io.FourCc;
import org.drasaria.smalt.internal.limits.LimitChecks;

/**
 * Resolves a JPEG XL file to its codestream and the metadata boxes of a container.
 */
public final class JxlContainer {

    /**
     * The 12 bytes opening a container-based file: box size 12, {@code JXL },
     * {@code 0x0D 0x0A 0x87 0x0A}.
     */
    private static final byte[] CONTAINER_SIGNATURE = {
            0, 0, 0, 12, 'J', 'X', 'L', ' ', 0x0D, 0x0A, (byte) 0x87, 0x0A
    };

    /**
     * Big-endian 32-bit view of a segment: box sizes and types.
     */
    private static final ValueLayout.OfInt INT_BE =
            ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);

    private final MemorySegment codestream;
    private final boolean bare;
    private final Box exifSource;
    private final Box xmpSource;
    private final MediaLimits metadataLimits;
    private final byte[] jbrd;
    private final List<Box> boxes;
    private final FrameIndex frameIndex;

    /**
     * A container box other than the codestream and file type boxes.
     *
     * @param type the box type; for a {@code brob} box, the type of the wrapped box
     * @param payload the box content; for a {@code brob} box, the data after the 4 byte inner type
     * @param compressed whether the box was stored behind a {@code brob} wrapper; its
     *         {@link #payload()} is then the Brotli-compressed content
     */
    public record Box(String type, MemorySegment payload, boolean compressed) {

        /**
         * The raw box content, decompressing it when the box is {@link #compressed()}, bounded by
         * {@code limits.maxBytes()}.
         */
        public byte[] content(MediaLimits limits) {
            if (!compressed) {
                LimitChecks.checkAllocation(limits, payload.byteSize());
                return payload.toArray(ValueLayout.JAVA_BYTE);
            }
            return BrotliDecoder.decompress(payload, limits.maxBytes());
        }
    }

    /**
     * A {@code jxli} index: the tick rate and one entry per indexed frame.
     */
    public record FrameIndex(long ticksNumerator, long ticksDenominator, List<Entry> entries) {
        /**
         * @param offset codestream byte offset of the frame, the sum of the stored deltas
         * @param ticks the stored tick count of the entry
         * @param frames the stored frame count of the entry
         */
        public record Entry(long offset, long ticks, long frames) {
        }
    }

    private JxlContainer(MemorySegment codestream, boolean bare, Box exifSource, Box xmpSource,
                         MediaLimits metadataLimits, byte[] jbrd, List<Box> boxes, FrameIndex frameIndex) {
        this.codestream = codestream;
        this.bare = bare;
        this.exifSource = exifSource;
        this.xmpSource = xmpSource;
        this.metadataLimits = metadataLimits;
        this.jbrd = jbrd;
        this.boxes = boxes;
        this.frameIndex = frameIndex;
    }

    private static boolean isBareCodestream(MemorySegment file) {
        return file.byteSize() >= 2
                && file.get(ValueLayout.JAVA_BYTE, 0) == (byte) 0xFF
                && file.get(ValueLayout.JAVA_BYTE, 1) == (byte) 0x0A;
    }

    private static boolean hasContainerSignature(MemorySegment file) {
        if (file.byteSize() < CONTAINER_SIGNATURE.length) {
            return false;
        }
        for (int i = 0; i < CONTAINER_SIGNATURE.length; i++) {
            if (file.get(ValueLayout.JAVA_BYTE, i) != CONTAINER_SIGNATURE[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves a whole JPEG XL file.
     *
     * @throws MediaException.LimitExceeded if the file is 2 GiB or larger
     * @throws MediaException.Malformed if the data holds no JPEG XL file, a box header is truncated,
     *         two codestreams are present, {@code jxlp} boxes are out of order, or no codestream is
     *         found
     */
    public static JxlContainer parse(MemorySegment file, MediaLimits limits) {
        long length = file.byteSize();
        // Keeps every offset and the joined jxlp size below 2^31, so the int casts further down
        // are exact.
        if (length > Integer.MAX_VALUE) {
            throw new MediaException.LimitExceeded("JPEG XL file of " + length + " bytes is 2 GiB or larger");
        }

        // A bare codestream has no boxes, so all metadata fields stay null and the box list is
        // empty.
        if (isBareCodestream(file)) {
            return new JxlContainer(file, true, null, null, null, null, List.of(), null);
        }
        if (!hasContainerSignature(file)) {
            throw new MediaException.Malformed("not a JPEG XL file");
        }

        long offset = CONTAINER_SIGNATURE.length;

        Box exifSource = null;
        Box xmpSource = null;
        byte[] jbrd = null;
        FrameIndex frameIndex = null;
        ArrayList<Box> boxes = new ArrayList<>();

        MemorySegment jxlc = null;
        List<MemorySegment> partials = null;
        long partialBytes = 0;
        int nextPartialIndex = 0;
        boolean partialFinished = false;

        while (offset < length) {
            if (length - offset < 8) {
                throw new MediaException.Malformed("truncated JPEG XL box header");
            }
            long size = u32(file, offset);
            String type = FourCc.toString(file.get(INT_BE, offset + 4));
            long headerSize = 8;
            long boxSize;
            // Size 1 announces a 64-bit size after the type. A stored value with its top bit set
            // turns negative here and is caught by the < 16 check.
            if (size == 1) {
                if (length - offset < 16) {
                    throw new MediaException.Malformed("truncated JPEG XL box header");
                }
                boxSize = (u32(file, offset + 8) << 32) | u32(file, offset + 12);
                headerSize = 16;
                if (boxSize < 16) {
                    throw new MediaException.Malformed("invalid JPEG XL box size " + boxSize);
                }
            } else if (size == 0) {
                // Size 0: the box runs to the end of the file.
                boxSize = length - offset;
            } else if (size < 8) {
                throw new MediaException.Malformed("invalid JPEG XL box size " + size);
            } else {
                boxSize = size;
            }

            long payloadStart = offset + headerSize;
            // A box claiming more than the file holds is cut at the end of the file rather than
            // rejected; offset then passes length and the loop stops.
            long payloadEnd = Math.min(offset + boxSize, length);
            if (payloadStart > payloadEnd) {
                throw new MediaException.Malformed("truncated JPEG XL box " + type);
            }
            MemorySegment payload = file.asSlice(payloadStart, payloadEnd - payloadStart);

            switch (type) {
                case "jxlc" -> {
                    if (jxlc != null || partials != null) {
                        throw new MediaException.Malformed("a JPEG XL container holds more than one codestream");
                    }
                    jxlc = payload;
                }
                case "jxlp" -> {
                    if (jxlc != null) {
                        throw new MediaException.Malformed("jxlp box after a jxlc box");
                    }
                    if (partialFinished) {
                        throw new MediaException.Malformed("jxlp box after the last partial codestream");
                    }
                    if (payload.byteSize() < 4) {
                        throw new MediaException.Malformed("truncated jxlp box");
                    }
                    long index = u32(payload, 0);
                    // The low 31 bits must count 0, 1, 2, ... with no gaps, so concatenating
                    // partials in list order rebuilds the codestream. The top bit marks the last
                    // part.
                    if ((index & 0x7FFFFFFFL) != nextPartialIndex) {
                        throw new MediaException.Malformed("out-of-order jxlp box " + (index & 0x7FFFFFFFL));
                    }
                    nextPartialIndex++;
                    partialFinished = (index & 0x80000000L) != 0;
                    if (partials == null) {
                        partials = new ArrayList<>();
                    }
                    partialBytes += payload.byteSize() - 4;
                    // Checked per part, before the joined array is allocated.
                    LimitChecks.checkAllocation(limits, partialBytes);
                    partials.add(payload.asSlice(4));
                }
                case "ftyp", "jxll" -> {
                }
                case "brob" -> {
                    // A brob shorter than its 4-byte inner type is dropped. Wrapped codestream,
                    // jbrd and nested brob boxes are never listed, so jbrd below is always
                    // uncompressed.
                    if (payload.byteSize() >= 4) {
                        String inner = FourCc.toString(payload.get(INT_BE, 0));
                        if (!inner.startsWith("jxl") && !inner.equals("jbrd") && !inner.equals("brob")) {
                            boxes.add(new Box(inner, payload.asSlice(4), true));
                        }
                    }
                }
                default -> boxes.add(new Box(type, payload, false));
            }
            offset += boxSize;
        }

        // Source selection: when several boxes of one type carry the same information, the first
        // one found is applied (a later brotli-compressed duplicate never wins).
        for (Box box : boxes) {
            switch (box.type()) {
                case "Exif" -> {
                    if (exifSource == null) {
                        exifSource = box;
                    }
                }
                case "xml " -> {
                    if (xmpSource == null) {
                        xmpSource = box;
                    }
                }
                case "jbrd" -> {
                    if (jbrd == null) {
                        // jbrd is copied under the file limits, not the metadata budget.
                        jbrd = box.content(limits);
                    }
                }
                case "jxli" -> {
                    // A jxli behind brob is never used as the frame index.
                    if (frameIndex == null && !box.compressed()) {
                        frameIndex = readFrameIndex(box.payload());
                    }
                }
                default -> {
                }
            }
        }
        List<Box> listed = List.copyOf(boxes);
        // Metadata budget: at most 32 MiB, and never more than the file budget.
        MediaLimits metadataLimits = limits.toBuilder()
                .maxBytes(Math.min(16 << 21, limits.maxBytes()))
                .build();

        if (jxlc != null) {
            return new JxlContainer(jxlc, false, exifSource, xmpSource, metadataLimits, jbrd, listed, frameIndex);
        }
        if (partials == null) {
            throw new MediaException.Malformed("JPEG XL container without a codestream");
        }
        // partialBytes is at most the file length, which is below 2^31.
        MemorySegment joined = MemorySegment.ofArray(new byte[(int) partialBytes]);
        long joinedBytes = 0;
        for (MemorySegment part : partials) {
            MemorySegment.copy(part, 0, joined, joinedBytes, part.byteSize());
            joinedBytes += part.byteSize();
        }
        return new JxlContainer(joined, false, exifSource, xmpSource, metadataLimits, jbrd, listed, frameIndex);
    }

    private static long u32(MemorySegment data, long offset) {
        // Masked so sizes and indexes with the top bit set stay positive.
        return data.get(INT_BE, offset) & 0xFFFFFFFFL;
    }

    /**
     * Decodes a {@code jxli} payload: a varint entry count, two big-endian 32-bit tick rate fields,
     * then three varints per entry. {@code null} when the box is malformed or truncated.
     */
    static FrameIndex readFrameIndex(MemorySegment payload) {
        long[] cursor = {0};
        long length = payload.byteSize();

        long count = readVarint(payload, cursor);
        // Each entry takes at least three varint bytes, so count <= length bounds the list
        // capacity before any entry is read. A truncated count reads as -1 and fails here.
        if (count < 1 || count > length) {
            return null;
        }
        // The tick rate numerator and denominator take 4 bytes each.
        if (length - cursor[0] < 8) {
            return null;
        }
        long numerator = u32(payload, cursor[0]);
        long denominator = u32(payload, cursor[0] + 4);
        cursor[0] += 8;
        if (numerator == 0 || denominator == 0) {
            return null;
        }

        ArrayList<FrameIndex.Entry> entries = new ArrayList<>((int) count);
        long position = 0;
        for (int i = 0; i < count; i++) {
            long delta = readVarint(payload, cursor);
            long ticks = readVarint(payload, cursor);
            long frames = readVarint(payload, cursor);
            // A -1 from a truncated varint fails here. Only the first entry may have a zero delta.
            if (delta < 0 || ticks < 0 || frames < 0 || i > 0 && delta == 0) {
                return null;                                  // offsets must strictly increase
            }
            position += delta;
            if (position < 0) {
                return null;                                  // u63 overflow
            }
            entries.add(new FrameIndex.Entry(position, ticks, frames));
        }
        return new FrameIndex(numerator, denominator, List.copyOf(entries));
    }

    /**
     * A base-128 little-endian varint, or -1 on truncation or a value that would not fit a signed
     * {@code long}.
     */
    private static long readVarint(MemorySegment data, long[] cursor) {
        long value = 0;
        // At most nine bytes, shifts 0..56, for up to 63 bits; a ninth byte with its continuation
        // bit set gives -1. Bytes 0x96 0x01 give 22 + (1 << 7) = 150.
        for (int shift = 0; shift < 63; shift += 7) {
            if (cursor[0] >= data.byteSize()) {
                return -1;
            }
            int b = data.get(ValueLayout.JAVA_BYTE, cursor[0]++) & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value < 0 ? -1 : value;
            }
        }
        return -1;
    }

    /**
     * The raw JPEG XL codestream, without container framing or metadata boxes.
     */
    public MemorySegment codestream() {
        return codestream;
    }

    public boolean bare() {
        return bare;
    }
}
