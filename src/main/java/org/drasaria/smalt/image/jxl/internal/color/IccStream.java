/*
 * Decodes a compressed ICC colour profile from a JPEG XL codestream in two stages. readEncoded
 * pulls the encoded stream byte by byte from an entropy decoder whose context depends on the
 * position and the two previous bytes, and it parses the leading bytes early to check the declared
 * sizes before allocating. decode then splits that stream into a command section and a data
 * section. It rebuilds the 128-byte profile header from predictions plus residuals, writes the tag
 * table from tag commands, and runs the main commands that copy, unshuffle or predict the rest.
 * Both stages enforce MAX_SIZE and the caller's maxBytes, and the result must match the declared
 * size exactly.
 */
package org.drasaria.smalt.image.jxl.internal.color;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.entropy.EntropyDecoder;

/**
 * Unpredictor of the compressed ICC profiles.
 *
 * <p>The decoded profile is accumulated in a {@link Output} buffer: the
 * predicted command 4 must refer to the bytes it has itself produced.</p>
 */
public final class IccStream {

    /* Common four-byte tags, indexed by the ICC command code minus 2. */
    private static final String[] COMMON_TAGS = {
            "rTRC", "rXYZ", "cprt", "wtpt", "bkpt", "rXYZ", "gXYZ", "bXYZ",
            "kXYZ", "rTRC", "gTRC", "bTRC", "kTRC", "chad", "desc", "chrm",
            "dmnd", "dmdd", "lumi"
    };

    /* Four-byte types written by the common-data commands 16..23, each followed by four zero bytes. */
    private static final String[] COMMON_DATA = {
            "XYZ ", "desc", "text", "mluc", "para", "curv", "sf32", "gbd "
    };

    /**
     * 2^28 bytes is a hard ceiling on both the encoded stream and the decoded profile, checked
     * alongside the caller's own maxBytes.
     */
    private static final long MAX_SIZE = 1L << 28;

    /**
     * Reads and decodes an encoded ICC profile.
     */
    public static byte[] read(JxlBitReader br, long maxBytes) {
        // maxBytes caps both the encoded stream length and the declared output size; the whole
        // encoded stream is entropy-decoded before any unprediction starts.
        return decode(readEncoded(br, maxBytes), maxBytes);
    }

    /**
     * Decodes an {@code EncodedProfile} into the encoded ICC stream.
     */
    private static byte[] readEncoded(JxlBitReader br, long maxBytes) {
        // The unsigned value is held in a signed long, so the size < 0 test catches values at or
        // above 2^63.
        long size = br.readU64();
        if (size < 0 || size > MAX_SIZE) {
            throw new MediaException.Malformed("encoded ICC profile too large");
        }
        if (size > maxBytes) {
            throw new MediaException.LimitExceeded("encoded ICC profile of " + size + " bytes exceeds the limits");
        }

        // context() returns values from 0 to 40, 41 in all, matching the count passed here.
        EntropyDecoder decoder = EntropyDecoder.read(br, 41);
        decoder.begin(br);

        // At most 18 bytes are decoded first, enough for the two leading varints of up to nine
        // bytes each, so the sizes are validated before the full buffer is allocated; b1 and b2
        // carry over so the later loop continues the same context history.
        int headerLength = (int) Math.min(size, 18);
        byte[] header = new byte[headerLength];
        int b1 = 0;
        int b2 = 0;
        for (int i = 0; i < headerLength; ++i) {
            int sym = decoder.readUint(br, context(i, b1, b2));
            if (sym < 0 || sym >= 256) {
                throw new MediaException.Malformed("ICC byte out of range");
            }
            header[i] = (byte) sym;
            b2 = b1;
            b1 = sym;
        }

        // A one-element array serves as a mutable cursor that varint advances.
        int[] cursor = new int[]{0};
        long outputSize = varint(header, headerLength, cursor);
        long commandsSize = varint(header, headerLength, cursor);
        // The command section starts right after the two varints and must fit inside the stream.
        if (cursor[0] + commandsSize > size) {
            throw new MediaException.Malformed("invalid ICC commands size");
        }
        if (outputSize > MAX_SIZE || outputSize > maxBytes) {
            throw new MediaException.LimitExceeded("ICC profile of " + outputSize + " bytes exceeds the limits");
        }

        /* The encoded stream may not be far larger than the profile it produces. */
        if (outputSize + 65536 < size) {
            // Example: a declared output of 1000 bytes allows a stream of at most 66536 bytes.
            throw new MediaException.Malformed("ICC output size far smaller than its stream");
        }

        /* Rejects a stream longer than the bits left in the codestream. */
        if (size > br.remainingBits()) {
            throw new MediaException.Malformed("truncated ICC profile");
        }

        // The cast keeps every bit because size is at most MAX_SIZE.
        byte[] encoded = new byte[(int) size];
        System.arraycopy(header, 0, encoded, 0, headerLength);
        for (int i = headerLength; i < encoded.length; ++i) {
            int sym = decoder.readUint(br, context(i, b1, b2));
            if (sym < 0 || sym >= 256) {
                throw new MediaException.Malformed("ICC byte out of range");
            }
            encoded[i] = (byte) sym;
            b2 = b1;
            b1 = sym;
        }
        // Runs only after every one of the size symbols has been consumed.
        decoder.checkFinalState();
        return encoded;
    }

    /**
     * Context of an encoded ICC stream byte, from its index and the two bytes before it.
     */
    private static int context(int index, int b1, int b2) {
        // Positions 0 through 128 share context 0; after that the context combines classes of the
        // previous two bytes.
        if (index <= 128) {
            return 0;
        }

        // p1 sorts the previous byte into 8 classes: letters, digits with '.' and ',', the byte 0,
        // the byte 1, 2..15, 241..254, 255, and everything else.
        int p1;
        if ((b1 >= 'a' && b1 <= 'z') || (b1 >= 'A' && b1 <= 'Z')) {
            p1 = 0;
        } else if ((b1 >= '0' && b1 <= '9') || b1 == '.' || b1 == ',') {
            p1 = 1;
        } else if (b1 <= 1) {
            p1 = 2 + b1;
        } else if (b1 <= 15) {
            p1 = 4;
        } else if (b1 >= 241 && b1 <= 254) {
            p1 = 5;
        } else if (b1 == 255) {
            p1 = 6;
        } else {
            p1 = 7;
        }

        // p2 uses 5 coarser classes for the byte two back: letters, digits with punctuation,
        // 0..15, 241..255, and the rest.
        int p2;
        if ((b2 >= 'a' && b2 <= 'z') || (b2 >= 'A' && b2 <= 'Z')) {
            p2 = 0;
        } else if ((b2 >= '0' && b2 <= '9') || b2 == '.' || b2 == ',') {
            p2 = 1;
        } else if (b2 <= 15) {
            p2 = 2;
        } else if (b2 >= 241) {
            p2 = 3;
        } else {
            p2 = 4;
        }

        // Example: b1 = 'x' (p1 0) and b2 = 255 (p2 3) give 1 + 0 + 24 = 25; the largest result is
        // 1 + 7 + 32 = 40.
        return 1 + p1 + 8 * p2;
    }

    /**
     * Reads a varint from an already decoded byte array.
     */
    private static long varint(byte[] data, int end, int[] cursor) {
        // Little-endian base-128: each byte adds its low seven bits and a clear top bit ends the
        // value. Example: 0x96 0x01 gives 0x16 + (1 << 7) = 150. At most nine bytes are read, and
        // a ninth byte with its top bit set still ends the loop.
        long value = 0;
        for (int shift = 0; shift < 63; shift += 7) {
            // end bounds the read, so a value running past the header or command section is
            // rejected.
            if (cursor[0] >= end) {
                throw new MediaException.Malformed("ICC stream too short");
            }
            int b = data[cursor[0]++] & 0xff;
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return value;
    }

    /**
     * Predicts one ICC profile header byte.
     */
    private static int predictHeader(int index, long outputSize, byte[] header) {
        // Bytes 0..3 predict the profile size in big-endian order; example: outputSize 3144 =
        // 0x0C48 predicts 0, 0, 0x0C, 0x48.
        if (index < 4) {
            return (int) (outputSize >>> (8 * (3 - index))) & 0xff;
        }
        if (index == 8) {
            return 4;
        }
        if (index >= 12 && index <= 23) {
            return "mntrRGB XYZ ".charAt(index - 12);
        }
        if (index >= 36 && index <= 39) {
            return "acsp".charAt(index - 36);
        }

        // Bytes 40 and 41 come from the header already rebuilt, so the header must be filled in
        // ascending index order; before they exist they count as 0.
        byte h40 = index > 40 ? header[40] : 0;
        byte h41 = index > 41 ? header[41] : 0;

        if (h40 == 'A') {
            if (index == 41 || index == 42) {
                return 'P';
            }
            if (index == 43) {
                return 'L';
            }
        }
        if (h40 == 'M') {
            if (index == 41) {
                return 'S';
            }
            if (index == 42) {
                return 'F';
            }
            if (index == 43) {
                return 'T';
            }
        }
        if (h40 == 'S' && h41 == 'G') {
            if (index == 42) {
                return 'I';
            }
            if (index == 43) {
                return ' ';
            }
        }
        if (h40 == 'S' && h41 == 'U') {
            if (index == 42) {
                return 'N';
            }
            if (index == 43) {
                return 'W';
            }
        }

        // Bytes 80..83 repeat header bytes 4..7, a few positions have fixed values, and every
        // other position is predicted as 0.
        return switch (index) {
            case 70 -> 0xf6;
            case 71 -> 0xd6;
            case 73 -> 1;
            case 78 -> 0xd3;
            case 79 -> 0x2d;
            case 80, 81, 82, 83 -> header[4 + (index - 80)] & 0xff;
            default -> 0;
        };
    }

    /**
     * Shuffle used by command 2 and by two-byte predicted data.
     */
    private static byte[] shuffle2(byte[] bytes, int offset, int length) {
        // Output alternates one byte from the first half of the run and one from the second half,
        // and an odd length puts the middle byte last. Example: length 5 yields b0, b3, b1, b4,
        // b2.
        byte[] out = new byte[length];
        int half = length / 2;
        int odd = length % 2;
        int k = 0;
        for (int i = 0; i < half; ++i) {
            out[k++] = bytes[offset + i];
            out[k++] = bytes[offset + i + half + odd];
        }
        if (odd != 0) {
            out[k] = bytes[offset + half];
        }
        return out;
    }

    /**
     * The input holds four consecutive runs of length / 4 bytes, the first length % 4 of them one
     * byte longer; the output takes one byte from each run in turn, then the extra last bytes of
     * the longer runs. Example: length 6 (step 1, wideCount 2) yields b0, b2, b4, b5, b1, b3.
     */
    private static byte[] shuffle4(byte[] bytes, int offset, int length) {
        byte[] out = new byte[length];
        int step = length / 4;
        int wideCount = length % 4;
        int k = 0;
        for (int i = 0; i < step; ++i) {
            int base = i;
            for (int j = 0; j < wideCount; ++j) {
                out[k++] = bytes[offset + base];
                base += step + 1;
            }
            for (int j = wideCount; j < 4; ++j) {
                out[k++] = bytes[offset + base];
                base += step;
            }
        }
        for (int i = 1; i <= wideCount; ++i) {
            out[k++] = bytes[offset + (step + 1) * i - 1];
        }
        return out;
    }

    /**
     * Decodes the ICC stream into the profile.
     */
    static byte[] decode(byte[] stream, long maxBytes) {
        // The stream opens with the profile size and the command section length; commands follow,
        // and everything after them is the data section that commands consume through dataPos.
        int[] cursor = new int[]{0};
        long outputSize = varint(stream, stream.length, cursor);
        long commandsSize = varint(stream, stream.length, cursor);
        // Comparing against the remaining length avoids adding a possibly huge commandsSize to the
        // cursor.
        if (commandsSize > stream.length - cursor[0]) {
            throw new MediaException.Malformed("invalid ICC commands size");
        }
        if (outputSize > MAX_SIZE || outputSize > maxBytes) {
            throw new MediaException.LimitExceeded("ICC profile of " + outputSize + " bytes exceeds the limits");
        }

        int commandsStart = cursor[0];
        // The cast holds because commandsSize is now at most the stream length.
        int commandsEnd = (int) (commandsStart + commandsSize);
        int dataPos = commandsEnd;

        // The data section begins with one residual for each of the first min(outputSize, 128)
        // profile bytes.
        int headerSize = (int) Math.min(outputSize, 128);
        if (stream.length - dataPos < headerSize) {
            throw new MediaException.Malformed("invalid ICC output size");
        }
        Output out = new Output((int) outputSize);
        byte[] header = new byte[headerSize];
        for (int i = 0; i < headerSize; ++i) {
            int predicted = predictHeader(i, outputSize, header);
            // Each byte is prediction plus residual, wrapping mod 256; example: predicted 'a'
            // (0x61) with residual 0x02 gives 'c'.
            header[i] = (byte) (predicted + stream[dataPos + i]);
            out.write(header[i] & 0xff);
        }
        dataPos += headerSize;

        /* A bare header profile takes no tag list at all. */
        if (outputSize <= 128) {
            return out.toByteArray();
        }

        // A separate cursor over the command section, bounded by commandsEnd on every varint read.
        int[] commands = new int[]{commandsStart};
        long numTagsPlusOne = varint(stream, commandsEnd, commands);
        // A value of 0 skips the tag list and goes straight to the main loop; otherwise the tag
        // count is one less.
        if (numTagsPlusOne > 0) {
            long numTags = numTagsPlusOne - 1;
            /* A tag entry is twelve bytes; one declaring more fits in no profile. */
            if ((outputSize - 128) / 12 < numTags) {
                // Example: outputSize 1000 allows at most (1000 - 128) / 12 = 72 tags.
                throw new MediaException.Malformed("too many ICC tags");
            }
            out.writeInt((int) numTags);
            // The first tag without an explicit start begins right after the tag table; with 5
            // tags that is 128 + 60 = 188.
            long prevStart = 128 + 12 * numTags;
            long prevSize = 0;
            while (true) {
                // Running out of commands inside the tag list ends decoding, so the profile must
                // already be complete.
                if (commands[0] >= commandsEnd) {
                    return finish(out, outputSize);
                }
                int command = stream[commands[0]++] & 0xff;
                // The low six bits select the tag: 0 ends the list, 1 reads a four-byte name from
                // the data section, and 2..20 index COMMON_TAGS. Bit 0x40 marks an explicit start,
                // bit 0x80 an explicit size.
                int code = command & 0x3f;
                if (code == 0) {
                    break;
                }

                String tagName;
                if (code == 1) {
                    if (stream.length - dataPos < 4) {
                        throw new MediaException.Malformed("ICC data stream too short");
                    }
                    tagName = new String(stream, dataPos, 4, StandardCharsets.ISO_8859_1);
                    dataPos += 4;
                } else if (code - 2 < COMMON_TAGS.length) {
                    tagName = COMMON_TAGS[code - 2];
                } else {
                    throw new MediaException.Malformed("invalid ICC tag code");
                }

                // Without an explicit start, a tag is packed right after the previous one.
                long start = (command & 0x40) == 0 ? prevStart + prevSize : varint(stream, commandsEnd, commands);
                // Without an explicit size, XYZ-type tags take 20 bytes, the 8-byte type header
                // plus 12 data bytes that command 10 writes, and other tags reuse the previous
                // size.
                long size;
                if ((command & 0x80) != 0) {
                    size = varint(stream, commandsEnd, commands);
                } else if (tagName.equals("rXYZ") || tagName.equals("gXYZ") || tagName.equals("bXYZ")
                        || tagName.equals("kXYZ") || tagName.equals("wtpt") || tagName.equals("bkpt")
                        || tagName.equals("lumi")) {
                    size = 20;
                } else {
                    size = prevSize;
                }
                /* Start and size are taken as unsigned 32-bit values. */
                start &= 0xffff_ffffL;
                size &= 0xffff_ffffL;
                // Both values are below 2^32 after masking, so their sum cannot overflow a long.
                if (start + size > outputSize) {
                    throw new MediaException.Malformed("ICC tag outside the profile");
                }

                prevStart = start;
                prevSize = size;

                out.writeTag(tagName, start, size);
                /* 'rTRC' doubles as 'gTRC' and 'bTRC'; 'rXYZ' doubles as 'gXYZ' and 'bXYZ'. */
                if (code == 2) {
                    out.writeTag("gTRC", start, size);
                    out.writeTag("bTRC", start, size);
                } else if (code == 3) {
                    // The three XYZ tags sit back to back; example: start 300 and size 20 put gXYZ
                    // at 320 and bXYZ at 340.
                    out.writeTag("gXYZ", start + size, size);
                    out.writeTag("bXYZ", start + size * 2, size);
                }
            }
        }

        /* The main command loop, which writes the rest of the profile. */
        while (commands[0] < commandsEnd) {
            // Here the command byte is a whole value: 1 copies raw data, 2 and 3 copy unshuffled
            // data, 4 predicts from earlier output, 10 writes an XYZ element, and 16..23 write a
            // type header.
            int command = stream[commands[0]++] & 0xff;
            switch (command) {
                case 1: {
                    // checkedLength caps the count at the data bytes left, so the copy stays
                    // inside the stream.
                    int num = checkedLength(varint(stream, commandsEnd, commands), stream.length - dataPos);
                    out.write(stream, dataPos, num);
                    dataPos += num;
                    break;
                }
                case 2:
                case 3: {
                    int num = checkedLength(varint(stream, commandsEnd, commands), stream.length - dataPos);
                    byte[] shuffled = command == 2 ? shuffle2(stream, dataPos, num) : shuffle4(stream, dataPos, num);
                    out.write(shuffled, 0, num);
                    dataPos += num;
                    break;
                }
                case 4: {
                    if (commands[0] >= commandsEnd) {
                        throw new MediaException.Malformed("ICC stream too short");
                    }
                    int flags = stream[commands[0]++] & 0xff;
                    // Bits 0-1 give width minus one, bits 2-3 the prediction order and bit 4 an
                    // explicit stride; rejecting width 3 and order 3 leaves widths 1, 2, 4 and
                    // orders 0..2.
                    int width = (flags & 3) + 1;
                    int order = (flags >>> 2) & 3;
                    if (width == 3 || order == 3) {
                        throw new MediaException.Malformed("invalid ICC predicted data command");
                    }
                    long stride = width;
                    if ((flags & 16) != 0) {
                        stride = varint(stream, commandsEnd, commands);
                        if (stride < width) {
                            throw new MediaException.Malformed("ICC predicted data stride below its width");
                        }
                    }
                    // A stride below a quarter of the output, rounded up, keeps every look-back of
                    // up to three strides at or after position 0 of the bytes already written.
                    if (stride >= (out.size() + 3) / 4) {
                        throw new MediaException.Malformed("ICC predicted data stride too large");
                    }
                    int num = checkedLength(varint(stream, commandsEnd, commands), stream.length - dataPos);

                    byte[] bytes;
                    int bytesOffset = 0;
                    // Width 1 reads residuals in place; wider values are unshuffled first so each
                    // group's residual bytes are adjacent.
                    if (width == 1) {
                        bytes = stream;
                        bytesOffset = dataPos;
                    } else if (width == 2) {
                        bytes = shuffle2(stream, dataPos, num);
                    } else {
                        bytes = shuffle4(stream, dataPos, num);
                    }
                    dataPos += num;

                    int s = (int) stride;
                    // Each group of width bytes is predicted from the big-endian values one, two
                    // and three strides back in the output, which may include bytes written
                    // earlier by this same command.
                    for (int i = 0; i < num; i += width) {
                        int[] prev = new int[3];
                        for (int j = 0; j <= order; ++j) {
                            int base = out.size() - s * (j + 1);
                            int v = 0;
                            for (int k = 0; k < width; ++k) {
                                v = (v << 8) | out.get(base + k);
                            }
                            prev[j] = v;
                        }
                        // Order 0 repeats, order 1 extrapolates linearly, order 2 quadratically;
                        // example: previous values 10, 8, 5 give 10, 12 and 3 * 2 + 5 = 11.
                        int p = switch (order) {
                            case 0 -> prev[0];
                            case 1 -> 2 * prev[0] - prev[1];
                            default -> 3 * (prev[0] - prev[1]) + prev[2];
                        };
                        // Each residual is added to the matching byte of p, most significant
                        // first; a final group shorter than width uses only its leading bytes.
                        for (int j = 0; j < Math.min(width, num - i); ++j) {
                            int value = (bytes[bytesOffset + i + j] & 0xff)
                                    + ((p >>> (8 * (width - 1 - j))) & 0xff);
                            out.write(value & 0xff);
                        }
                    }
                    break;
                }
                case 10:
                    if (stream.length - dataPos < 12) {
                        throw new MediaException.Malformed("ICC data stream too short");
                    }
                    // The 'XYZ ' type and four zero bytes, then 12 data bytes, make 20 bytes in
                    // all.
                    out.write(new byte[]{'X', 'Y', 'Z', ' ', 0, 0, 0, 0}, 0, 8);
                    out.write(stream, dataPos, 12);
                    dataPos += 12;
                    break;
                default:
                    /* Common-data commands 16..23. */
                    if (command < 16 || command > 23) {
                        throw new MediaException.Malformed("invalid ICC command " + command);
                    }
                    // The type name plus four zero bytes make 8 bytes, drawn from no data-section
                    // input.
                    out.write(COMMON_DATA[command - 16].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
                    out.write(new byte[4], 0, 4);
                    break;
            }
            // Checked after every command, so an overshoot is rejected before the next command
            // runs.
            if (out.size() > outputSize) {
                throw new MediaException.Malformed("ICC profile larger than declared");
            }
        }

        return finish(out, outputSize);
    }

    /**
     * Bounds a varint-declared data-stream length to the bytes actually left.
     */
    private static int checkedLength(long value, int available) {
        // varint reads at most 63 bits, so the upper bound is the check that guards the data
        // section.
        if (value < 0L || value > available) {
            throw new MediaException.Malformed("ICC data stream too short");
        }
        return (int) value;
    }

    /**
     * Every decoded profile must be exactly as long as its header declares.
     */
    private static byte[] finish(Output out, long outputSize) {
        // Reached from both exits of decode: the tag list running out of commands and the end of
        // the main loop.
        if (out.size() != outputSize) {
            throw new MediaException.Malformed("decoded ICC profile size mismatch");
        }
        return out.toByteArray();
    }

    /**
     * Growable output buffer; its initial capacity is capped, so a large declared
     * size is only allocated as the data arrives.
     */
    private static final class Output {

        /**
         * Only the first size bytes hold output; the rest is spare capacity.
         */
        private byte[] buffer;
        private int size;

        Output(int capacity) {
            // Starts between 16 bytes and 1 MiB whatever the declared size, so a large declared
            // size is not allocated up front.
            this.buffer = new byte[Math.max(16, Math.min(capacity, 1 << 20))];
        }

        void write(int value) {
            ensure(1);
            this.buffer[this.size++] = (byte) value;
        }

        void write(byte[] data, int offset, int length) {
            ensure(length);
            System.arraycopy(data, offset, this.buffer, this.size, length);
            this.size += length;
        }

        void writeInt(int value) {
            // Big-endian, the byte order ICC uses for its integers.
            write(value >>> 24);
            write((value >>> 16) & 0xff);
            write((value >>> 8) & 0xff);
            write(value & 0xff);
        }

        void writeTag(String tag, long start, long size) {
            write(tag.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            // Start and size were masked to 32 bits, so the int casts keep their bit patterns.
            writeInt((int) start);
            writeInt((int) size);
        }

        int get(int index) {
            // Reads straight from the array; decode's stride check keeps the indices it passes
            // below size.
            return this.buffer[index] & 0xff;
        }

        private void ensure(int extra) {
            if (this.size + extra > this.buffer.length) {
                // Doubling keeps appends amortised constant time, and a write larger than the
                // doubled length grows straight to fit.
                this.buffer = Arrays.copyOf(this.buffer, Math.max(this.buffer.length * 2, this.size + extra));
            }
        }

        int size() {
            return this.size;
        }

        byte[] toByteArray() {
            // Returns a copy trimmed to size, so later writes to the buffer do not show in it.
            return Arrays.copyOf(this.buffer, this.size);
        }
    }
}
