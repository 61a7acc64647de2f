/*
 * Checks that the Brotli decompressor reproduces a known payload and stops at a caller-given
 * output bound. It also checks that the bound is exact and that truncated input is reported as
 * malformed data rather than as a limit breach.
 */
package org.drasaria.smalt.internal.compress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.foreign.MemorySegment;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.drasaria.smalt.MediaException;
import org.junit.jupiter.api.Test;

class BrotliDecoderTest {

    /** The brotli tool's output for 100 lines of "smalt brotli payload 0123456789". */
    private static final byte[] COMPRESSED = Base64.getDecoder().decode(
            "wfhjwG+k1mqx9ZBuLtWFaKwTizBRvOUqHPOZ5SM+jBesQQDwijr49ikx/GoGjHI6ew8=");

    @Test
    void decodesWithinItsBound() {
        // Each line is 32 ASCII bytes and there are 100 lines, so 3200 is exactly the decompressed
        // size.
        byte[] out = BrotliDecoder.decompress(MemorySegment.ofArray(COMPRESSED), 3200);
        assertEquals("smalt brotli payload 0123456789\n".repeat(100), new String(out, StandardCharsets.US_ASCII));
    }

    @Test
    void refusesPastTheBoundAndCorruptData() {
        // A bound one byte short of the output must fail as a limit breach.
        assertThrows(MediaException.LimitExceeded.class,
                () -> BrotliDecoder.decompress(MemorySegment.ofArray(COMPRESSED), 3199));
        byte[] truncated = Arrays.copyOf(COMPRESSED, COMPRESSED.length - 8);
        // The 1 MiB bound rules out the limit, so the truncated input can only fail as malformed
        // data.
        assertThrows(MediaException.Malformed.class,
                () -> BrotliDecoder.decompress(MemorySegment.ofArray(truncated), 1 << 20));
    }
}
