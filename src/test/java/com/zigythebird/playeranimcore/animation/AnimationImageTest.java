/*
 * Tests AnimationImage end to end. The static helpers build a gradient RGBA texture and encode it
 * as PNG or lossless JPEG XL; CustomModelBoneTest reuses them. The tests decode those files
 * through every entry point and compare the pixels with the source. They also check the size
 * limits, rejection of unknown and truncated files, and how read consumes a ByteBuf. Finally they
 * check that the network form is cached, keeps the received bytes, and survives a round trip
 * through write and decode.
 */
package com.zigythebird.playeranimcore.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.ImageFormat;
import org.drasaria.smalt.image.jxl.JxlEncoder;
import org.drasaria.smalt.image.jxl.JxlEncoderOptions;
import org.drasaria.smalt.image.png.PngEncoder;
import org.drasaria.smalt.image.png.PngEncoderOptions;
import org.junit.jupiter.api.Test;

class AnimationImageTest {

    /** A 20x12 RGBA texture with a gradient and an alpha ramp. */
    static byte[] rgba(int width, int height) {
        byte[] pixels = new byte[4 * width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = 4 * (y * width + x);
                pixels[i] = (byte) (x * 255 / width);
                pixels[i + 1] = (byte) (y * 255 / height);
                pixels[i + 2] = (byte) ((x * y) & 0xFF);
                // The (byte) casts keep only the low 8 bits, so for widths past 255 the blue and
                // alpha channels wrap rather than clamp.
                pixels[i + 3] = (byte) (255 - x);
            }
        }
        return pixels;
    }

    static byte[] png(int width, int height) {
        return PngEncoder.encode(MemorySegment.ofArray(rgba(width, height)), width, height, true, PngEncoderOptions.defaults());
    }

    static byte[] jxl(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JxlEncoder.encode(MemorySegment.ofArray(rgba(width, height)), width, height, true,
                JxlEncoderOptions.lossless().toBuilder().effort(1).build(), org.drasaria.smalt.io.MediaSink.of(out));
        return out.toByteArray();
    }

    private static byte[] pixels(AnimationImage image) {
        ByteBuffer buffer = image.pixels();
        // Copies from the buffer's position to its limit, which also moves that buffer's position
        // to its limit.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    void decodesPngAndJxlFromEverySourceKind() {
        byte[] expected = rgba(20, 12);
        for (byte[] file : new byte[][] {png(20, 12), jxl(20, 12)}) {
            ImageFormat format = ImageFormat.detect(file, file.length).orElseThrow();
            // Covers format detection and an explicit format for byte arrays, heap and direct
            // buffers and streams; the direct buffer is flipped so that its position is 0 and its
            // limit is file.length.
            AnimationImage[] images = {
                AnimationImage.decode(file),
                AnimationImage.decode(file, format),
                AnimationImage.decode(ByteBuffer.wrap(file)),
                AnimationImage.decode(ByteBuffer.allocateDirect(file.length).put(file).flip(), format),
                AnimationImage.decode(new ByteArrayInputStream(file)),
                AnimationImage.decode(new ByteArrayInputStream(file), format),
            };
            for (AnimationImage image : images) {
                assertEquals(20, image.width());
                assertEquals(12, image.height());
                assertArrayEquals(expected, pixels(image));
            }
        }
    }

    @Test
    void refusesOversizeUnknownAndTruncatedFiles() {
        // A 2049-wide file is refused and a 2048-wide one is accepted, for PNG and JXL alike.
        byte[] big = png(2049, 2048);
        assertThrows(MediaException.LimitExceeded.class, () -> AnimationImage.decode(big));
        assertEquals(2048, AnimationImage.decode(png(2048, 2048)).width());
        byte[] bigJxl = jxl(2049, 2048);
        assertThrows(MediaException.LimitExceeded.class, () -> AnimationImage.decode(bigJxl));
        // Bytes that are neither PNG nor JXL give IllegalArgumentException, not a MediaException.
        assertThrows(IllegalArgumentException.class, () -> AnimationImage.decode("GIF89a not an image".getBytes()));
        for (byte[] file : new byte[][] {png(20, 12), jxl(20, 12)}) {
            byte[] truncated = Arrays.copyOf(file, file.length / 2);
            assertThrows(MediaException.class, () -> AnimationImage.decode(truncated));
        }
    }

    @Test
    void readConsumesItsLengthAndKeepsTheReceivedBytes() {
        byte[] file = png(20, 12);
        // Four extra bytes after the file show that read stops at the given length.
        ByteBuf buf = Unpooled.buffer().writeBytes(file).writeInt(0x12345678);
        // 240 is 20 times 12, so the pixel count fits the last argument exactly.
        AnimationImage image = AnimationImage.read(buf, file.length, ImageFormat.PNG, 240);
        assertEquals(4, buf.readableBytes());
        assertArrayEquals(rgba(20, 12), pixels(image));
        // An image read as PNG keeps PNG and the exact received bytes as its network form.
        AnimationImage.Encoded network = image.network();
        assertEquals(ImageFormat.PNG, network.format());
        byte[] received = new byte[network.bytes().readableBytes()];
        network.bytes().readBytes(received);
        assertArrayEquals(file, received);

        ByteBuf over = Unpooled.buffer().writeBytes(jxl(20, 12)).writeByte(7);
        // With 239, one under 240, the read fails, yet the single trailing byte remains, so the
        // declared length is consumed even on failure.
        assertThrows(MediaException.LimitExceeded.class, () -> AnimationImage.read(over, over.readableBytes() - 1, ImageFormat.JXL, 239));
        assertEquals(1, over.readableBytes());
        ByteBuf none = Unpooled.wrappedBuffer(file);
        // With 0, the whole buffer is still consumed before the failure.
        assertThrows(MediaException.LimitExceeded.class, () -> AnimationImage.read(none, file.length, ImageFormat.PNG, 0));
        assertEquals(0, none.readableBytes());
    }

    @Test
    void readDecodesExactly() {
        // A byte after the zlib stream inside the last IDAT is tolerated by decode, refused by read.
        byte[] file = png(20, 12);
        byte[] trailing = withTrailingIdatByte(file);
        AnimationImage.decode(trailing);
        assertThrows(MediaException.class, () -> AnimationImage.read(Unpooled.wrappedBuffer(trailing), trailing.length, ImageFormat.PNG, 1000));
    }

    /** Appends one byte to the data of the first IDAT chunk and fixes its length and CRC. */
    private static byte[] withTrailingIdatByte(byte[] png) {
        // Starts past the 8-byte PNG signature; each chunk is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, hence the step of 12 plus length.
        int at = 8;
        while (!new String(png, at + 4, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("IDAT")) {
            at += 12 + ByteBuffer.wrap(png, at, 4).getInt();
        }
        int length = ByteBuffer.wrap(png, at, 4).getInt();
        ByteBuffer out = ByteBuffer.allocate(png.length + 1);
        // Copies everything before the chunk, the length raised by one, then the type and the old
        // data, then the added zero byte.
        out.put(png, 0, at).putInt(length + 1).put(png, at + 4, 4 + length).put((byte) 0);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // The CRC covers the type and the new data, 4 + length + 1 bytes starting at the type.
        crc.update(out.array(), at + 4, 4 + length + 1);
        // The rest of the file resumes after the old CRC, at at + 12 + length.
        out.putInt((int) crc.getValue()).put(png, at + 12 + length, png.length - at - 12 - length);
        return out.array();
    }

    @Test
    void networkEncodesOnceAndWritesRoundTrip() {
        AnimationImage image = AnimationImage.decode(png(20, 12));
        AnimationImage.Encoded network = image.network();
        // The network form is computed once and then the same instance is returned.
        assertSame(network, image.network());
        // A decoded image, unlike one read as PNG, goes out as JXL.
        assertEquals(ImageFormat.JXL, network.format());
        for (ImageFormat format : new ImageFormat[] {ImageFormat.PNG, ImageFormat.JXL}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.write(format, out);
            byte[] file = out.toByteArray();
            assertEquals(format, ImageFormat.detect(file, file.length).orElseThrow());
            AnimationImage back = AnimationImage.decode(file);
            // Equality and hashCode must agree after a round trip through either format;
            // transposed dimensions make images unequal.
            assertEquals(image, back);
            assertEquals(image.hashCode(), back.hashCode());
        }
        assertNotEquals(image, AnimationImage.decode(png(12, 20)));
    }
}
