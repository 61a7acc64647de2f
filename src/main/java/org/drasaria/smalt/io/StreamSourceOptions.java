package org.drasaria.smalt.io;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The bounds on a {@link StreamMediaSource}: how much is held in memory, where the rest may go.
 *
 * <p>A source keeps what a parser still needs in memory up to {@link #memoryBudget()} and, past
 * that, writes it to a temporary {@linkplain SpillFile disk file} from which it can be read back.
 * Whatever the parser has {@linkplain MediaSource#release(long) released} leaves both memory and
 * disk.
 *
 * <p>With {@link #memoryOnly()}, nothing is spilled, and a parse that needs more than
 * {@link #memoryBudget()} ends with a
 * {@link org.drasaria.smalt.MediaException.LimitExceeded}.
 *
 * <p>This class is immutable and thread-safe.
 */
public final class StreamSourceOptions {

    /** The default in-memory budget, 16 MiB. */
    public static final long DEFAULT_MEMORY_BUDGET = 16 * 1024 * 1024;

    /**
     * Both shared instances use the 16 MiB budget and a null spill directory, which resolves to
     * the platform temporary directory.
     */
    private static final StreamSourceOptions DEFAULTS =
            new StreamSourceOptions(null, DEFAULT_MEMORY_BUDGET, false);
    private static final StreamSourceOptions MEMORY_ONLY =
            new StreamSourceOptions(null, DEFAULT_MEMORY_BUDGET, true);

    /** The directory the spill file is created in, or null for the platform temporary directory. */
    private final Path spillDirectory;
    private final long memoryBudget;
    private final boolean memoryOnly;

    private StreamSourceOptions(Path spillDirectory, long memoryBudget, boolean memoryOnly) {
        this.spillDirectory = spillDirectory;
        this.memoryBudget = memoryBudget;
        this.memoryOnly = memoryOnly;
    }

    /**
     * The default options: a 16 MiB memory budget, spilling past it to the platform temporary
     * directory.
     *
     * @return the shared default instance
     */
    public static StreamSourceOptions defaults() {
        return DEFAULTS;
    }

    /**
     * These options with another memory budget.
     *
     * @param memoryBudget the bytes held in memory at most
     * @return a new instance
     */
    public StreamSourceOptions withMemoryBudget(long memoryBudget) {
        return new StreamSourceOptions(spillDirectory, memoryBudget, memoryOnly);
    }

    /**
     * These options spilling to another directory; spilling is then allowed.
     *
     * @param spillDirectory the directory spill files are created in, or null for the platform
     *         temporary directory
     * @return a new instance
     */
    public StreamSourceOptions withSpillDirectory(Path spillDirectory) {
        return new StreamSourceOptions(spillDirectory, memoryBudget, false);
    }

    /**
     * Options that never touch the disk: the parse fails with a bounded-memory error rather than
     * spill, no matter how large the stream.
     *
     * @return options with spilling disabled
     */
    public static StreamSourceOptions memoryOnly() {
        // This always returns the same instance, which the class's immutability permits.
        return MEMORY_ONLY;
    }

    /**
     * The directory spill files are created in.
     *
     * @return the spill directory, never null
     */
    public Path spillDirectory() {
        // A null directory is resolved from java.io.tmpdir on every call, so toString shows the
        // resolved path while equals and hashCode use the stored null.
        return spillDirectory != null ? spillDirectory : Path.of(System.getProperty("java.io.tmpdir"));
    }

    /**
     * The bytes held in memory at most before content is pushed through to disk.
     *
     * @return the budget in bytes
     */
    public long memoryBudget() {
        return memoryBudget;
    }

    /**
     * Whether disk spilling is disabled.
     *
     * @return true if the source must stay in memory
     */
    public boolean isMemoryOnly() {
        return memoryOnly;
    }

    @Override
    public boolean equals(Object other) {
        // This compares the stored directory, not the resolved one, so null and an explicit path
        // to the temporary directory are not equal.
        return other instanceof StreamSourceOptions that
                && Objects.equals(spillDirectory, that.spillDirectory)
                && memoryBudget == that.memoryBudget
                && memoryOnly == that.memoryOnly;
    }

    @Override
    public int hashCode() {
        return Objects.hash(spillDirectory, memoryBudget, memoryOnly);
    }

    @Override
    public String toString() {
        return "StreamSourceOptions[spillDirectory=" + spillDirectory()
                + ", memoryBudget=" + memoryBudget + ", memoryOnly=" + memoryOnly + "]";
    }
}
