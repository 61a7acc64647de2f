package org.drasaria.smalt.internal.limits;

import java.util.function.Supplier;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.internal.region.RegionOutsideImageException;

/**
 * Exception boundary that keeps malformed input from leaving the library as an unchecked error.
 *
 * <p>A corrupt stream can surface as {@link OutOfMemoryError} on an impossible allocation,
 * {@link StackOverflowError} on deeply nested data, or a runtime exception deeper in a codec;
 * these are turned into {@link MediaException}s here.
 */
public final class Guards {

    /**
     * Runs a decode step and maps unchecked failures to a {@link MediaException}.
     *
     * @param what a noun describing the work
     */
    public static <T> T malformed(String what, Supplier<T> body) {
        // MediaException is listed ahead of RuntimeException so a specific Malformed or
        // LimitExceeded raised inside passes through instead of being rewrapped as "corrupt".
        try {
            return body.get();
        } catch (MediaException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            // The error is dropped; the report names only the work from what.
            throw outOfMemory(what);
        } catch (StackOverflowError e) {
            throw tooDeep(what);
        } catch (RegionOutsideImageException e) {
            // A caller handed us an invalid region, not bad input; say so instead of blaming the
            // file.
            throw e;
        } catch (RuntimeException e) {
            // Keeps the original exception as the cause so the failing codec site stays traceable.
            throw new MediaException.Malformed("corrupt " + what, e);
        }
    }

    /**
     * Runs an encode step, mapping allocation failures to a {@link MediaException.LimitExceeded}.
     *
     * @param what a noun describing the work
     */
    public static <T> T encoding(String what, Supplier<T> body) {
        // Only allocation failure is mapped here; recursion errors and runtime exceptions from an
        // encoder propagate unchanged.
        try {
            return body.get();
        } catch (OutOfMemoryError e) {
            throw outOfMemory(what);
        }
    }

    /**
     * Runs a step, mapping allocation and recursion failures to a
     * {@link MediaException.LimitExceeded}; other exceptions pass through unchanged.
     *
     * @param what a noun describing the work
     */
    public static <T> T bounded(String what, Supplier<T> body) {
        try {
            return body.get();
        } catch (OutOfMemoryError e) {
            throw outOfMemory(what);
        } catch (StackOverflowError e) {
            throw tooDeep(what);
        }
    }

    private static MediaException.LimitExceeded outOfMemory(String what) {
        return new MediaException.LimitExceeded(what + " needs more memory than is available");
    }

    private static MediaException.LimitExceeded tooDeep(String what) {
        return new MediaException.LimitExceeded(what + " nests too deeply");
    }
}
