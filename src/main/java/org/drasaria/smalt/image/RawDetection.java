package org.drasaria.smalt.image;

import java.util.Arrays;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.internal.io.ByteArrays;

/// Recognizes camera raw formats: by their own signatures, and inside TIFF structures as DNG (the
/// DNGVersion tag in the first directory) or TIFF-wrapped vendor raws, told by their compressions,
/// photometric interpretations and tags.
final class RawDetection {

    /// The compressions that mark a TIFF as a vendor raw.
    private static final int[] RAW_COMPRESSIONS = {
        262, 32_767, 32_769, 32_770, 32_772, 34_316, 34_713, 65_000, 65_535
    };

    /// The tags that mark a TIFF as a vendor raw when they appear in the first directory.
    private static final int[] RAW_TAGS = {33_424, 34_310, 65_024};

    /// A random-access view over an in-memory header.
    static Input over(byte[] header, int headerLength) {
        return (offset, out, off, len) -> {
            if (offset >= headerLength) {
                return -1;
            }
            // The read is bounded by both len and the bytes left. For example, headerLength 16,
            // offset 10 and len 12 copy 6 bytes.
            int n = (int) Math.min(len, headerLength - offset);
            System.arraycopy(header, (int) offset, out, off, n);
            return n;
        };
    }

    /// Returns whether the header signs any raw camera format directly.
    static boolean hasRawSignature(byte[] h, int n) {
        if (n >= 4) {
            // Little-endian TIFF variants with a vendor magic in place of 42.
            if (h[0] == 'I' && h[1] == 'I'
                && ((h[2] == 'R' && (h[3] == 'O' || h[3] == 'S')) || (h[2] == 'U' && h[3] == 0))) {
                return true;
            }
            if (h[0] == 'M' && h[1] == 'M' && h[2] == 'O' && h[3] == 'R') {
                return true;
            }
        }
        // Each check tests n before reading indices, because startsWith does no bounds check. For
        // example, Canon's magic at offset 6 ends at byte 14.
        return (n >= 15 && startsWith(h, 0, "FUJIFILMCCD-RAW"))               // Fuji RAF
            || (n >= 14 && h[0] == 'I' && h[1] == 'I' && h[2] == 26          // Canon CRW
            && startsWith(h, 6, "HEAPCCDR"))
            || (n >= 4 && h[0] == 0 && h[1] == 'M' && h[2] == 'R' && h[3] == 'M') // Minolta MRW
            || (n >= 4 && startsWith(h, 0, "FOVb")); // Foveon X3F
    }

    /// Classifies a TIFF header as RAW, DNG or a normal image by walking its IFD chain, including
    /// SubIFDs reachable through the SubIFD tag (330).
    static ImageFormat classifyTiff(Input in) {
        // I/O failures propagate because they say nothing about the format. Any other runtime
        // failure from a malformed directory, such as an out-of-range index, downgrades the result
        // to plain TIFF.
        try {
            return walk(in);
        } catch (MediaException.Io e) {
            throw e;
        } catch (RuntimeException e) {
            // Malformed structures beyond the header keep the file a TIFF.
            return ImageFormat.TIFF;
        }
    }

    private static ImageFormat walk(Input in) {
        byte[] h = new byte[16];
        // Fewer than 8 bytes cannot hold the byte order, the magic and the first directory offset.
        if (readFully(in, 0, h, 16) < 8) {
            return ImageFormat.TIFF;
        }
        boolean little = h[0] == 'I';
        if (ByteArrays.u16(h, 2, little) != 42) {
            return ImageFormat.TIFF;
        }
        // A signature directly behind the header names the maker without the long walk.
        if ((h[8] == 'C' && h[9] == 'R') || startsWith(h, 8, "IIIICwaR")) {
            // h always has 16 bytes, so the 8-byte magic at offset 8 stays in bounds; any bytes
            // that were not read remain zero.
            return ImageFormat.RAW;
        }
        // pending is used as a stack, so directories are visited depth-first. seen records visited
        // offsets so that cyclic chains end.
        long[] pending = new long[16];
        long[] seen = new long[16];
        int pendingSize = 0;
        int seenSize = 0;
        pending[pendingSize++] = ByteArrays.u32(h, 4, little);
        boolean raw = false;
        byte[] entry = new byte[12];
        // The header's directory is popped first, so `first` marks exactly that directory.
        // DNGVersion and RAW_TAGS only count there.
        boolean first = true;
        // At most sixteen directories are visited.
        while (pendingSize > 0 && seenSize < 16) {
            long offset = pending[--pendingSize];
            // Offsets below 8 would point back into the header.
            if (offset < 8 || contains(seen, seenSize, offset)) {
                continue;
            }
            seen[seenSize++] = offset;
            byte[] countBytes = new byte[2];
            if (readFully(in, offset, countBytes, 2) < 2) {
                continue;
            }
            // The 1024 cap stops a corrupt count from driving up to 65535 entry reads.
            int entryCount = Math.min(ByteArrays.u16(countBytes, 0, little), 1024);
            boolean samsungCompression = false;
            boolean cfaPattern = false;
            boolean photometricSeen = false;
            for (int i = 0; i < entryCount; i++) {
                // 12L keeps the offset arithmetic in long, so it cannot wrap.
                if (readFully(in, offset + 2 + 12L * i, entry, 12) < 12) {
                    break;
                }
                int tag = ByteArrays.u16(entry, 0, little);
                int type = ByteArrays.u16(entry, 2, little);
                long valueCount = ByteArrays.u32(entry, 4, little);
                // Type 3 (SHORT) keeps its value in the first two bytes of the field; other types
                // are read as a full 32-bit field.
                long value = type == 3 ? ByteArrays.u16(entry, 8, little) : ByteArrays.u32(entry, 8, little);
                switch (tag) {
                    // Compression 32_773 alone proves nothing: it counts as raw only beside a color
                    // filter array pattern and without a photometric interpretation.
                    case 259 -> {
                        samsungCompression = value == 32_773L;
                        // binarySearch requires RAW_COMPRESSIONS and RAW_TAGS to stay sorted
                        // ascending.
                        raw |= Arrays.binarySearch(RAW_COMPRESSIONS, (int) value) >= 0;
                    }
                    case 33_422 -> cfaPattern = true;
                    case 262 -> {
                        photometricSeen = true;
                        // 32803 is a color filter array.
                        raw |= value == 32_803L || value == 34_892L || value == 32_892L;
                    }
                    case 50_706 -> {
                        if (first) {
                            return ImageFormat.DNG;
                        }
                    }
                    case 330 -> {
                        // A single child's offset sits in the value field itself; with more
                        // children, the value points to an array of up to 16 offsets.
                        if (type == 4 || type == 13) {
                            int children = (int) Math.min(valueCount, 16);
                            if (children == 1) {
                                pendingSize = push(pending, pendingSize, value);
                            } else {
                                byte[] pointers = new byte[4 * children];
                                int got = readFully(in, value, pointers, pointers.length);
                                for (int p = 0; p + 4 <= got; p += 4) {
                                    pendingSize = push(pending, pendingSize, ByteArrays.u32(pointers, p, little));
                                }
                            }
                        }
                    }
                    default -> raw |= first && Arrays.binarySearch(RAW_TAGS, tag) >= 0;
                }
            }
            // This is decided after the loop because the three tags may appear in any order within
            // a directory.
            raw |= samsungCompression && cfaPattern && !photometricSeen;
            if (entryCount > 0) {
                byte[] nextBytes = new byte[4];
                if (readFully(in, offset + 2 + 12L * entryCount, nextBytes, 4) == 4) {
                    pendingSize = push(pending, pendingSize, ByteArrays.u32(nextBytes, 0, little));
                }
            }
            first = false;
        }
        return raw ? ImageFormat.RAW : ImageFormat.TIFF;
    }

    private static int push(long[] pending, int size, long offset) {
        // Queues a positive offset while room is left; anything else is dropped.
        if (offset > 0 && size < pending.length) {
            pending[size] = offset;
            return size + 1;
        }
        return size;
    }

    private static boolean contains(long[] offsets, int size, long offset) {
        for (int i = 0; i < size; i++) {
            if (offsets[i] == offset) {
                return true;
            }
        }
        return false;
    }

    /// Reads up to a given number of bytes at an offset, returning how many arrived.
    private static int readFully(Input in, long offset, byte[] out, int len) {
        int n = 0;
        while (n < len) {
            int got = in.read(offset + n, out, n, len - n);
            // Stopping on 0 as well as -1 keeps a source that returns no bytes from spinning
            // forever.
            if (got <= 0) {
                break;
            }
            n += got;
        }
        return n;
    }

    private static boolean startsWith(byte[] h, int offset, String magic) {
        for (int i = 0; i < magic.length(); i++) {
            // Java sign-extends bytes, so only ASCII magics can match.
            if (h[offset + i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /// A random-access byte source.
    interface Input {
        /// Reads into the buffer at a source offset, returning the bytes read or `-1` at the end.
        int read(long offset, byte[] out, int off, int len);
    }
}
