package org.drasaria.smalt.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.drasaria.smalt.MediaException;

/**
 * A temporary file of fixed-size slots whose contents are encrypted with
 * AES/CTR under a random key and nonce that are kept only in memory.
 */
final class SpillFile implements AutoCloseable {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<PosixFilePermission> OWNER_ONLY =
            PosixFilePermissions.fromString("rw-------");

    /**
     * The owner named in the access-control list on the non-POSIX path;
     * it is resolved once from a probe file in the spill directory.
     */
    private static volatile UserPrincipal windowsOwner;

    private final FileChannel channel;
    private final Path path;
    private final int slotSize;
    private final SecretKeySpec key;
    private final byte[] nonce;
    private final ConcurrentLinkedQueue<Cipher> ciphers;
    /**
     * Every write encrypts into this one buffer, so writes must not overlap. Reads decrypt in the
     * caller's target instead.
     */
    private final byte[] scratch;    // holds one encrypted slot before it is written

    private SpillFile(FileChannel channel, Path path, int slotSize) {
        this.channel = channel;
        this.path = path;
        this.slotSize = slotSize;
        // A 32-byte key gives AES-256.
        byte[] keyBytes = new byte[32];
        RANDOM.nextBytes(keyBytes);
        key = new SecretKeySpec(keyBytes, "AES");
        // the SecretKeySpec keeps its own copy
        Arrays.fill(keyBytes, (byte) 0);
        // The 8-byte nonce fills the upper half of each 16-byte counter block. The lower half
        // holds the block number.
        nonce = new byte[8];
        RANDOM.nextBytes(nonce);
        ciphers = new ConcurrentLinkedQueue<>();
        scratch = new byte[slotSize];
    }

    /**
     * Creates and unlinks a spill file, or fails. Whatever was opened or
     * created before a failure is closed and deleted again.
     *
     * @throws MediaException if no spill file could be protected
     */
    static SpillFile create(Path directory, int slotSize) {
        return create(directory, slotSize, true);
    }

    /**
     * @param unlink whether to delete the file right after it is opened on a
     *               POSIX file system
     *
     * @throws MediaException if no spill file could be protected
     */
    static SpillFile create(Path directory, int slotSize, boolean unlink) {
        // Sixteen random bytes give a 32-character hex name. CREATE_NEW fails on a clash rather
        // than opening an existing file.
        Path path = directory.resolve(
                "smalt-" + HexFormat.of().formatHex(randomBytes(16)) + ".spill"
        );
        Set<String> views = FileSystems.getDefault().supportedFileAttributeViews();
        FileChannel channel = null;
        try {
            if (views.contains("posix")) {
                // The permissions are applied as the file is created, so it never exists with
                // wider ones.
                channel = FileChannel.open(path,
                        Set.of(StandardOpenOption.CREATE_NEW,
                                StandardOpenOption.READ,
                                StandardOpenOption.WRITE),
                        PosixFilePermissions.asFileAttribute(OWNER_ONLY));
                if (unlink) {
                    // The open channel keeps working after the name is removed, so nothing else
                    // can open the file by path.
                    Files.delete(path);
                }
            } else if (views.contains("acl")) {
                // opened delete-on-close: the file goes away with the channel
                channel = openOwnerOnlyAcl(directory, path);
            } else {
                throw new IOException("the file system of " + directory
                        + " supports neither POSIX permissions nor access-control lists,"
                        + " so a spill file could not be protected");
            }
            return new SpillFile(channel, path, slotSize);
        } catch (IOException | RuntimeException e) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException closeFailure) {
                    e.addSuppressed(closeFailure);
                }
            }
            try {
                // Also runs when the file was already unlinked, in which case nothing is deleted.
                Files.deleteIfExists(path);
            } catch (IOException deleteFailure) {
                e.addSuppressed(deleteFailure);
            }
            // An IOException is wrapped. A RuntimeException is rethrown unchanged, with the
            // cleanup failures suppressed on it.
            throw switch (e) {
                case IOException io -> new MediaException.Io("cannot create a spill file in " + directory, io);
                case RuntimeException runtime -> runtime;

                // unreachable; only needed to make the switch exhaustive
                default -> new IllegalStateException(e);
            };
        }
    }

    /**
     * Creates the file, deleted on close, with an access-control list that
     * grants the caller's account alone full access.
     */
    private static FileChannel openOwnerOnlyAcl(Path directory, Path path) throws IOException {
        UserPrincipal owner = windowsOwner(directory);
        // A single ALLOW entry with every permission leaves no other principal any access.
        AclEntry entry = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(owner)
                .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                .build();
        FileAttribute<List<AclEntry>> acl = new FileAttribute<>() {
            @Override
            public String name() {
                return "acl:acl";
            }

            @Override
            public List<AclEntry> value() {
                return List.of(entry);
            }
        };
        FileChannel channel = FileChannel.open(path,
                Set.of(StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.READ,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.DELETE_ON_CLOSE),
                acl);
        // Re-applies the entry if the file did not get exactly the requested ACL.
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
        // When no ACL view is available, the file keeps whatever ACL it was created with.
        if (view != null && !view.getAcl().equals(List.of(entry))) {
            view.setAcl(List.of(entry));
        }
        return channel;
    }

    /**
     * The caller's own account, taken off a file we hold ourselves: open,
     * read the owner back, delete.
     */
    private static UserPrincipal windowsOwner(Path directory) throws IOException {
        UserPrincipal owner = windowsOwner;
        // Concurrent first calls may each create a probe file. Each call stores the owner read
        // from its own probe.
        if (owner == null) {
            Path probe = directory.resolve(
                    "smalt-" + HexFormat.of().formatHex(randomBytes(16)) + ".probe");
            try (FileChannel channel = FileChannel.open(probe,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.DELETE_ON_CLOSE)) {
                owner = Files.getOwner(probe);
            }
            windowsOwner = owner;
        }
        return owner;
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Encrypts {@code length} bytes of {@code data} as chunk {@code chunk} and writes them at the start of {@code slot}. */
    void write(long slot, long chunk, byte[] data, int length) {
        // Length must not exceed slotSize, the size of scratch.
        crypt(chunk, 0, data, 0, scratch, length);
        ByteBuffer buffer = ByteBuffer.wrap(scratch, 0, length);
        // Long multiplication avoids int overflow. For example, slot 3 with slotSize 65536 starts
        // at byte 196608.
        long position = slot * slotSize;
        try {
            while (buffer.hasRemaining()) {
                position += channel.write(buffer, position);
            }
        } catch (IOException e) {
            throw new MediaException.Io("cannot write the spill file", e);
        }
    }

    /** Reads {@code length} bytes of chunk {@code chunk} at slot byte {@code within} into {@code target} and decrypts them. */
    void read(long slot, long chunk, int within, byte[] target, int offset, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(target, offset, length);
        long position = slot * slotSize + within;
        try {
            while (buffer.hasRemaining()) {
                // A read of 0 bytes just loops again at the same position.
                int read = channel.read(buffer, position);
                if (read < 0) {
                    throw new IOException("the spill file ends inside slot " + slot);
                }
                position += read;
            }
        } catch (IOException e) {
            throw new MediaException.Io("cannot read the spill file", e);
        }
        // In CTR mode, applying the same keystream again decrypts, so decryption works in place in
        // the target.
        crypt(chunk, within, target, offset, target, length);
    }

    /**
     * Applies the AES/CTR keystream of {@code chunk}, starting at its byte
     * {@code within}. The counter is the nonce followed by the block number.
     * Ciphers are pooled because a Cipher is not thread-safe.
     */
    private void crypt(long chunk, int within, byte[] input, int inOffset,
                       byte[] output, int length) {
        Cipher cipher = ciphers.poll();
        try {
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/CTR/NoPadding");
            }
            // Each chunk owns slotSize / 16 counter blocks, independent of its slot, so a chunk
            // decrypts in any slot. For example, slotSize 4096, chunk 2 and within 40 give block
            // 514 and skip 8.
            long block = chunk * (slotSize / 16) + within / 16;
            byte[] iv = new byte[16];
            System.arraycopy(nonce, 0, iv, 0, nonce.length);
            // Writes the block number big-endian into iv[8..15].
            for (int i = 0; i < 8; i++) {
                iv[15 - i] = (byte) (block >>> (8 * i));
            }
            // Encrypt mode serves both directions because CTR only XORs the keystream.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            int skip = within % 16;
            if (skip > 0) {
                // advance the keystream to the byte within the first block
                cipher.update(new byte[skip]);
            }
            // The read path works in place at inOffset. The write path always fills scratch from
            // 0.
            cipher.update(input, inOffset, length, output, output == input ? inOffset : 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/CTR is unavailable", e);
        }
        // A cipher is returned to the pool only when no exception was thrown.
        ciphers.offer(cipher);
    }

    @Override
    public void close() {
        try {
            channel.close();
            // Finds nothing after an unlink or after delete-on-close has run.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new MediaException.Io("cannot close the spill file", e);
        }
    }
}
