package org.drasaria.smalt.image.png;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.zip.DataFormatException;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.internal.zlib.ZlibInflater;
import org.drasaria.smalt.internal.task.ParallelBands;

/**
 * Zlib inflation, filter reversal and row conversion for PNG pixel data.
 * <p>
 * The inflater is reused for every image. For large images the decoder is pipelined: a worker
 * inflates the next batch of rows while the current batch is unfiltered and converted.
 */
final class PngPixelDecoder implements AutoCloseable {

    private static final int[] PASS_X = {0, 4, 0, 2, 0, 1, 0};
    private static final int[] PASS_Y = {0, 0, 4, 0, 2, 0, 1};
    private static final int[] PASS_DX = {8, 8, 4, 4, 2, 2, 1};
    private static final int[] PASS_DY = {8, 8, 8, 4, 4, 2, 2};

    private final PngHeader header;
    private final PngRowConverter converter;
    private final PngFilterKernel kernel;
    private final ZlibInflater inflater;

    private byte[] staging;
    private byte[] ahead;
    private byte[] current;
    private byte[] prior;
    private byte[] spare;
    private byte[] zero;

    PngPixelDecoder(PngHeader header, PngRowConverter converter, PngFilterKernel kernel) {
        this.header = header;
        this.converter = converter;
        this.kernel = kernel;
        this.inflater = new ZlibInflater();
    }

    /** Inflates the image data and fills {@code target}, an RGBA &times; {@code width} plane. */
    void decodeInto(PngReader reader, int width, int height, MemorySegment target) {
        // Each image starts a fresh zlib stream in the reused inflater.
        inflater.reset();
        int rowBytes = (int) header.rowBytes(width);
        // Each row carries a leading filter-type byte. This is a long because height ×
        // (rowBytes+1) can exceed int. For interlaced images it only sizes the buffers.
        long imageBytes = (long) height * (rowBytes + 1);
        ensureBuffers(rowBytes, imageBytes);

        long stride = 4L * width;
        if (header.interlaced()) {
            for (int pass = 0; pass < 7; pass++) {
                // Ceiling division of the pixels left after the pass origin. Width 10 with pass 1
                // gives (10-4+7)/8 = 1, and width 3 gives 0.
                int passWidth = (width - PASS_X[pass] + PASS_DX[pass] - 1) / PASS_DX[pass];
                int passHeight = (height - PASS_Y[pass] + PASS_DY[pass] - 1) / PASS_DY[pass];
                // An empty pass has no scanlines in the stream, so skipping it keeps the inflater
                // aligned with the next pass.
                if (passWidth <= 0 || passHeight <= 0) {
                    continue;
                }
                // Byte offset of the pass's first pixel in the target. Pass index 2, for example,
                // starts at row 4, column 0.
                long passOffset = PASS_Y[pass] * stride + (long) PASS_X[pass] * 4;
                // The pass writes every PASS_DY-th target row and every PASS_DX-th pixel, so its
                // row step and pixel step are scaled to match.
                decodeRowsInto(reader, passWidth, passHeight, target, passOffset, stride * PASS_DY[pass],
                        PASS_DX[pass] * 4);
            }
        } else {
            decodeRowsInto(reader, width, height, target, 0, stride, 4);
        }
    }

    /** Four row buffers, plus a second staging buffer when inflation runs ahead on a worker. */
    private void ensureBuffers(int rowBytes, long imageBytes) {
        if (current == null || current.length < rowBytes) {
            current = new byte[rowBytes];
            prior = new byte[rowBytes];
            spare = new byte[rowBytes];
            zero = new byte[rowBytes];
        }
        // Above 1 MiB, two 512 KiB staging buffers alternate. Smaller images get one buffer sized
        // to the whole image.
        boolean pipelined = imageBytes > 1024 * 1024;
        int target = pipelined ? 512 * 1024 : 1024 * 1024;
        // The buffer holds at least one full line, so every batch has at least one row.
        int stagingSize = (int) Math.max(Math.min(target, imageBytes), rowBytes + 1);
        if (staging == null || staging.length < stagingSize) {
            staging = new byte[stagingSize];
            // This drops the old second buffer so it is reallocated at the new staging size.
            ahead = null;
        }
        if (pipelined && ahead == null) {
            ahead = new byte[staging.length];
        }
    }

    private void decodeRowsInto(PngReader reader, int width, int height, MemorySegment target,
                                long targetOffset, long rowStep, int pixelStep) {
        int rowBytes = (int) header.rowBytes(width);
        int distance = header.filterDistance();

        // The common case - an 8-bit RGBA row that is already the output row, unfiltered straight
        // into the target instead of through a row buffer and conversion.
        boolean direct = pixelStep == 4 && header.colorType() == 6
                && header.bitDepth() == 8;

        int lineBytes = rowBytes + 1;
        // A batch holds only whole lines. 1 MiB of staging with 4001-byte lines gives 262 rows.
        int batchRows = Math.max(1, staging.length / lineBytes); // rows per staged batch

        // Each call starts from the zero row, so the first row of the image and of every pass is
        // unfiltered against zeros. zero is never handed out as an output row, so it stays zero.
        byte[] above = zero;
        byte[] buffer = staging;
        byte[] spareBuffer = ahead;
        MemorySegment zeroRow = MemorySegment.ofArray(zero);

        inflateFully(reader, buffer, 0, Math.min(batchRows, height) * lineBytes);
        int y = 0;
        while (y < height) {
            int count = Math.min(batchRows, height - y);
            int nextCount = Math.min(batchRows, height - y - count);

            // Start inflating the next batch on a worker before touching this one, so unfiltering
            // here overlaps with inflation there.
            ParallelBands.Pending<Void> pending = null;
            // The worker drives the shared inflater, so until join() the loop below must not
            // inflate. This only happens when ensureBuffers allocated the second staging buffer.
            if (nextCount > 0 && spareBuffer != null) {
                byte[] nextBuffer = spareBuffer;
                int nextLength = nextCount * lineBytes;
                pending = ParallelBands.start(() -> inflateFully(reader, nextBuffer, 0, nextLength));
            }

            // On failure the worker inflating the next batch is cancelled before rethrowing.
            try {
                for (int line = 0; line < count; line++) {
                    int raw = line * lineBytes;
                    int type = buffer[raw] & 0xff;
                    long destination = targetOffset + y * rowStep;
                    if (direct) {
                        // In the direct path, the previous row of the pass is already unfiltered
                        // in the target, so it is read back at destination - rowStep. The last
                        // Adam7 pass also has a pixel step of 4, so it takes this path too.
                        unfilterInto(type, buffer, raw + 1, target, destination,
                                y == 0 ? zeroRow : target, y == 0 ? 0L : destination - rowStep,
                                rowBytes, distance);
                    } else {
                        byte[] row = free(above, null);
                        // Two consecutive Average or Paeth rows of the same type unfilter together;
                        // anything else is a single row.
                        if (line + 1 < count && (type == 3 || type == 4)
                                && (buffer[raw + lineBytes] & 0xff) == type) {
                            // This must differ from both above and row. That is why there are
                            // three working row buffers besides zero.
                            byte[] next = free(above, row);
                            unfilterPair(type, buffer, raw + 1, row, 0, next, 0, above, 0, rowBytes, distance);
                            converter.convert(row, 0, width, target, destination, pixelStep);
                            // The pair consumes two raw rows, so the first is counted here and the
                            // second by the shared y++ below.
                            line++;
                            y++;
                            converter.convert(next, 0, width, target, destination + rowStep, pixelStep);
                            above = next;
                        } else {
                            unfilter(type, buffer, raw + 1, row, 0, above, 0, rowBytes, distance);
                            converter.convert(row, 0, width, target, destination, pixelStep);
                            above = row;
                        }
                    }
                    y++;
                }
            } catch (RuntimeException | Error failure) {
                if (pending != null) {
                    pending.cancel();
                }
                throw failure;
            }

            // Join before swapping buffers so the worker's batch is complete and the inflater is
            // idle again.
            if (pending != null) {
                pending.join();
                byte[] swap = buffer;
                buffer = spareBuffer;
                spareBuffer = swap;
            } else if (nextCount > 0) {
                // Without pipelining, the next batch overwrites this buffer, which is safe only
                // because every row in it has already been consumed.
                inflateFully(reader, buffer, 0, nextCount * lineBytes);
            }
        }
    }

    /** Unfilters one row directly into the destination with MemorySegment kernels. */
    private static void unfilterInto(int type, byte[] raw, int rawOffset, MemorySegment out,
                                     long outOffset, MemorySegment above, long aboveOffset,
                                     int length, int distance) {
        switch (type) {
            case 0 ->
                    MemorySegment.copy(raw, rawOffset, out, ValueLayout.JAVA_BYTE, outOffset, length);
            case 1 ->
                    ScalarPngFilterKernel.unfilterSub(raw, rawOffset, out, outOffset, length, distance);
            case 2 ->
                    ScalarPngFilterKernel.unfilterUp(raw, rawOffset, out, outOffset, above, aboveOffset, length);
            case 3 ->
                    ScalarPngFilterKernel.unfilterAverage(raw, rawOffset, out, outOffset, above, aboveOffset,
                            length, distance);
            case 4 ->
                    ScalarPngFilterKernel.unfilterPaeth(raw, rawOffset, out, outOffset, above, aboveOffset,
                            length, distance);
            default -> throw new MediaException.Malformed("invalid PNG filter type " + type);
        }
    }

    /** A row buffer that is neither {@code busy} nor {@code other}. */
    private byte[] free(byte[] busy, byte[] other) {
        if (current != busy && current != other) return current;
        return prior != busy && prior != other ? prior : spare;
    }

    /**
     * Unfilters two consecutive rows in one pass. Both must use the same
     * {@code type}, which the caller has checked.
     */
    private void unfilterPair(int type, byte[] raw, int firstOffset, byte[] first, int firstOut,
                              byte[] second, int secondOut, byte[] above, int aboveOffset,
                              int length, int distance) {
        // The second raw row starts after the first row's bytes plus its own filter-type byte.
        int secondOffset = firstOffset + length + 1;
        if (type == 3) {
            kernel.unfilterAveragePair(raw, firstOffset, secondOffset, first, firstOut, second, secondOut,
                    above, aboveOffset, length, distance);
        } else {
            kernel.unfilterPaethPair(raw, firstOffset, secondOffset, first, firstOut, second, secondOut,
                    above, aboveOffset, length, distance);
        }
    }

    /** Reverses the PNG filter of one row into {@code out}, reading the raw row from {@code raw}. */
    private void unfilter(int type, byte[] raw, int rawOffset, byte[] out, int outOffset,
                          byte[] above, int aboveOffset, int length, int distance) {
        switch (type) {
            case 0 -> System.arraycopy(raw, rawOffset, out, outOffset, length);
            case 1 -> kernel.unfilterSub(raw, rawOffset, out, outOffset, length, distance);
            case 2 ->
                    kernel.unfilterUp(raw, rawOffset, out, outOffset, above, aboveOffset, length);
            case 3 ->
                    kernel.unfilterAverage(raw, rawOffset, out, outOffset, above, aboveOffset, length, distance);
            case 4 ->
                    kernel.unfilterPaeth(raw, rawOffset, out, outOffset, above, aboveOffset, length, distance);
            default -> throw new MediaException.Malformed("invalid PNG filter type " + type);
        }
    }

    /**
     * Drains the rest of the image data, failing if it still inflates to more bytes than the
     * image holds.
     */
    void checkEnd(PngReader reader) {
        byte[] probe = new byte[1];
        int stalls = 0;
        while (true) {
            int before = inflater.getRemaining();
            int produced;
            try {
                produced = inflater.inflate(probe, 0, 1);
            } catch (DataFormatException e) {
                throw new MediaException.Malformed("corrupt PNG image data: " + e.getMessage(), e);
            }
            // The image has already consumed every scanline, so any further output byte is surplus
            // data.
            if (produced > 0) {
                throw new MediaException.Malformed("PNG image data holds more scanlines than the image");
            }
            // A stream that wants a dictionary is left here for requireEnd to reject as
            // unfinished.
            if (inflater.finished() || inflater.needsDictionary()) {
                return;
            }
            if (inflater.needsInput()) {
                MemorySegment data = reader.readImageData();
                // Running out of image data is not an error here. requireEnd decides whether the
                // stream had to be finished.
                if (data.byteSize() == 0) {
                    return;
                }
                inflater.setInput(data);
            } else if (inflater.getRemaining() == before && ++stalls > 4) {
                throw new MediaException.Malformed("PNG image data makes no progress");
            }
        }
    }

    /**
     * Requires the zlib stream to be complete and to end exactly where the image data ends.
     */
    void requireEnd(PngReader reader) {
        checkEnd(reader);
        if (!inflater.finished()) {
            throw new MediaException.Unsupported("png image data",
                "the PNG image data ends before its zlib stream");
        }
        // The stream finishing is not enough: no image data may follow it.
        if (!inflater.finishedAtInputEnd() || reader.readImageData().byteSize() > 0) {
            throw new MediaException.Unsupported("png image data",
                "the PNG image data goes on after its zlib stream");
        }
    }

    /**
     * Inflates exactly {@code length} bytes into {@code buffer} at {@code offset}, reading more
     * image data as the inflater needs it.
     */
    private void inflateFully(PngReader reader, byte[] buffer, int offset, int length) {
        int remaining = length;
        int stalls = 0;
        while (remaining > 0) {
            int before = inflater.getRemaining();
            int produced;
            try {
                produced = inflater.inflate(buffer, offset, remaining);
            } catch (DataFormatException e) {
                throw new MediaException.Malformed("corrupt PNG image data: " + e.getMessage(), e);
            }
            if (produced > 0) {
                offset += produced;
                remaining -= produced;
                // Only consecutive rounds without output count toward the stall limit.
                stalls = 0;
                continue;
            }
            // The stream finished while bytes of this request were still owed.
            if (inflater.finished()) {
                // The stream ended before the declared image size was reached.
                throw new MediaException.Malformed("PNG image data ends before the image is complete");
            }
            if (inflater.needsDictionary()) {
                throw new MediaException.Malformed("PNG image data requires a preset dictionary");
            }
            if (inflater.needsInput()) {
                MemorySegment data = reader.readImageData();
                if (data.byteSize() == 0) {
                    // The inflater wants more input, but the image data is exhausted.
                    throw new MediaException.Malformed("PNG image data is truncated");
                }
                inflater.setInput(data);
            } else if (inflater.getRemaining() == before) {
                // Give up after repeated rounds without any progress.
                if (++stalls > 4) {
                    throw new MediaException.Malformed("PNG image data makes no progress");
                }
            }
        }
    }

    @Override
    public void close() {}
}
