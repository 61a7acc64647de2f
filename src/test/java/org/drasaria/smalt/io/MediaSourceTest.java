/*
 * Checks that MediaSource reads back the right bytes from arrays, direct buffers and input streams
 * of declared or unknown length. It also covers the budget rules for streams. A stream larger than
 * its memory budget spills to a directory and can still be read backwards. A missing spill
 * directory or a memory-only stream fails once the data no longer fits. Reads past the end are
 * reported as malformed, and MediaLimits rejects caps that are not positive.
 */
package org.drasaria.smalt.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Random;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.MediaLimits;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaSourceTest {

    /**
     * Seeding with the length makes each array reproducible and different for each size.
     */
    private static byte[] data(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private static byte[] readAll(MediaSource source) {
        return source.readAll(MediaLimits.defaults(), false).toArray(ValueLayout.JAVA_BYTE);
    }

    @Test
    void arrayAndBufferSourcesReadTheirBytes() {
        byte[] bytes = data(1000);
        try (MediaSource source = MediaSource.of(bytes)) {
            assertEquals(1000, source.size());
            byte[] part = new byte[10];
            // Reads the last 10 of the 1000 bytes.
            source.readFully(990, part, 0, 10);
            assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 990, 1000), part);
            // Offset 995 plus 10 bytes runs past the end at 1000.
            assertThrows(MediaException.Malformed.class, () -> source.readFully(995, part, 0, 10));
        }
        // After flip and position(100), the source covers only bytes 100 to 999, 900 bytes in all.
        ByteBuffer direct = ByteBuffer.allocateDirect(1000).put(bytes).flip().position(100);
        try (MediaSource source = MediaSource.of(direct)) {
            assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 100, 1000), readAll(source));
        }
    }

    @Test
    void streamsOfDeclaredAndUnknownLength() {
        byte[] bytes = data(50_000);
        // The stream length is declared in one case and unknown (-1) in the other, and both must
        // read the same bytes.
        for (long declared : new long[] {bytes.length, -1}) {
            try (MediaSource source = MediaSource.of(new ByteArrayInputStream(bytes), declared,
                    StreamSourceOptions.defaults())) {
                assertArrayEquals(bytes, readAll(source));
            }
        }
    }

    @Test
    void streamSpillsPastItsBudgetAndReadsBack(@TempDir Path dir) {
        byte[] bytes = data(300_000);
        // The 16 KiB budget is far below 300000 bytes, so most of the stream has to go to the
        // spill directory.
        StreamSourceOptions options = StreamSourceOptions.defaults().withMemoryBudget(16_384).withSpillDirectory(dir);
        try (MediaSource source = MediaSource.of(new ByteArrayInputStream(bytes), -1, options)) {
            byte[] tail = new byte[1000];
            // Reading the tail first forces the whole stream to be consumed, so the head read that
            // follows must come back from memory or spill.
            source.readFully(299_000, tail, 0, 1000);
            byte[] head = new byte[1000];
            source.readFully(0, head, 0, 1000);
            assertArrayEquals(java.util.Arrays.copyOf(bytes, 1000), head);
            assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 299_000, 300_000), tail);
        }
    }

    @Test
    void spillGoesToTheGivenDirectory(@TempDir Path dir) {
        // The spill directory does not exist, and the test expects a failure once spilling becomes
        // necessary.
        StreamSourceOptions options = StreamSourceOptions.defaults().withMemoryBudget(16_384)
                .withSpillDirectory(dir.resolve("missing"));
        try (MediaSource source = MediaSource.of(new ByteArrayInputStream(data(300_000)), -1, options)) {
            byte[] tail = new byte[10];
            assertThrows(MediaException.class, () -> source.readFully(299_000, tail, 0, 10));
        }
    }

    @Test
    void memoryOnlyStreamRefusesPastItsBudget() {
        StreamSourceOptions options = StreamSourceOptions.memoryOnly().withMemoryBudget(16_384);
        try (MediaSource source = MediaSource.of(new ByteArrayInputStream(data(300_000)), -1, options)) {
            byte[] tail = new byte[10];
            // With spilling off, going past the budget fails as a limit breach.
            assertThrows(MediaException.LimitExceeded.class, () -> source.readFully(299_000, tail, 0, 10));
        }
    }

    @Test
    void limitsRefuseNonPositiveCaps() {
        // Zero and negative caps are rejected when building.
        assertThrows(IllegalArgumentException.class, () -> MediaLimits.builder().maxPixels(0).build());
        assertThrows(IllegalArgumentException.class, () -> MediaLimits.builder().maxDimension(-1).build());
    }
}
