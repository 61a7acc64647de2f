/*
 * Compresses an ICC profile by replacing its first 128 bytes with differences from predicted
 * values, then entropy-codes the resulting byte string using contexts drawn from the two preceding
 * bytes. write calls encode, writes the encoded length as a U64, and sends every byte as a token
 * through an EntropyEncoder built over 41 contexts.
 */
package org.drasaria.smalt.image.jxl.internal.encode;

import java.io.ByteArrayOutputStream;

/**
 * Lossless ICC profile compression for the image header.
 */
final class IccWriter {

    static void write(JxlBitWriter w, byte[] icc) {
        byte[] enc = encode(icc);
        w.writeU64(enc.length);
        Tokens tokens = new Tokens(enc.length);
        int b1 = 0, b2 = 0;
        for (int i = 0; i < enc.length; i++) {
            int sym = enc[i] & 0xFF;
            tokens.add(context(i, b1, b2), sym);
            b2 = b1;
            b1 = sym;
        }
        // Contexts run from 0 to 1 + 7 + 8*4 = 40, hence 41.
        EntropyEncoder ec = EntropyEncoder.build(tokens, 41, EntropyEncoder.Params.BEST);
        ec.writeHeader(w);
        ec.writeTokens(tokens, w);
    }

    /**
     * Predicts the 128-byte header and stores the rest of the profile as one verbatim command.
     */
    static byte[] encode(byte[] icc) {
        int size = icc.length;
        ByteArrayOutputStream commands = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream(size);
        int headerSize = Math.min(size, 128);
        for (int i = 0; i < headerSize; i++) {
            // Residuals wrap modulo 256, so an exact prediction yields 0.
            data.write((icc[i] - predictHeader(i, size, icc)) & 0xFF);
        }
        if (size > 128) {
            varint(commands, 0);
            commands.write(1);
            varint(commands, size - 128);
            data.write(icc, 128, size - 128);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(size + 16);
        // Layout: varint size, varint command length, commands, data. A 100-byte profile gives
        // 0x64, 0x00 and 100 residual bytes, 102 in all.
        varint(out, size);
        byte[] c = commands.toByteArray();
        varint(out, c.length);
        out.writeBytes(c);
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        // Seven bits per byte, low group first, high bit marking continuation: 300 becomes 0xAC
        // 0x02.
        while (v >= 128) {
            out.write((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static int predictHeader(int index, long outputSize, byte[] header) {
        // Bytes 0 to 3 predict the big-endian total size. Every prediction reads only bytes before
        // index: bytes 40 and 41 for the tag at 41 to 43, and bytes 4 to 7 for 80 to 83.
        if (index < 4) return (int) (outputSize >>> (8 * (3 - index))) & 0xFF;
        if (index == 8) return 4;
        if (index >= 12 && index <= 23) return "mntrRGB XYZ ".charAt(index - 12);
        if (index >= 36 && index <= 39) return "acsp".charAt(index - 36);
        int byte40 = index > 40 ? header[40] : 0;
        int byte41 = index > 41 ? header[41] : 0;
        if (byte40 == 'A') {
            if (index == 41 || index == 42) return 'P';
            if (index == 43) return 'L';
        }
        if (byte40 == 'M') {
            if (index == 41) return 'S';
            if (index == 42) return 'F';
            if (index == 43) return 'T';
        }
        if (byte40 == 'S' && byte41 == 'G') {
            if (index == 42) return 'I';
            if (index == 43) return ' ';
        }
        if (byte40 == 'S' && byte41 == 'U') {
            if (index == 42) return 'N';
            if (index == 43) return 'W';
        }
        switch (index) {
            case 70: return 0xF6;
            case 71: return 0xD6;
            case 73: return 0x01;
            case 78: return 0xD3;
            case 79: return 0x2D;
            case 80: case 81: case 82: case 83: return header[4 + (index - 80)] & 0xFF;
            default: return 0;
        }
    }

    private static int context(int index, int b1, int b2) {
        // index counts positions in the encoded string, prefix included; up to 128 they share
        // context 0. Later bytes get 1 + p1 + 8*p2 from the classes of the last two bytes, so a
        // letter after a digit gives 1 + 0 + 8 = 9.
        if (index <= 128) return 0;
        int p1;
        if ((b1 >= 'a' && b1 <= 'z') || (b1 >= 'A' && b1 <= 'Z')) p1 = 0;
        else if ((b1 >= '0' && b1 <= '9') || b1 == '.' || b1 == ',') p1 = 1;
        else if (b1 <= 1) p1 = 2 + b1;
        else if (b1 <= 15) p1 = 4;
        else if (b1 >= 241 && b1 <= 254) p1 = 5;
        else if (b1 == 255) p1 = 6;
        else p1 = 7;
        int p2;
        if ((b2 >= 'a' && b2 <= 'z') || (b2 >= 'A' && b2 <= 'Z')) p2 = 0;
        else if ((b2 >= '0' && b2 <= '9') || b2 == '.' || b2 == ',') p2 = 1;
        else if (b2 <= 15) p2 = 2;
        else if (b2 >= 241) p2 = 3;
        else p2 = 4;
        return 1 + p1 + 8 * p2;
    }

}
