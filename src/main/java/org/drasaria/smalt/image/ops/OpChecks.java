package org.drasaria.smalt.image.ops;

import org.drasaria.smalt.MediaException;

/**
 * Shared checks for the picture operations.
 */
final class OpChecks {
    /**
     * Rejects buffer lengths past the largest Java array.
     *
     * @param elements the element count the buffer would hold
     */
    static void checkArray(long elements) {
        // The ceiling stays 16 below Integer.MAX_VALUE. Four samples per pixel at 23171 × 23171
        // give 2,147,580,964 and are rejected, while 23170 × 23170 fits.
        if (elements > Integer.MAX_VALUE - 16L) {
            throw new MediaException.LimitExceeded("an array of " + elements + " elements exceeds the largest Java array");
        }
    }

    /**
     * Re-states an unexpected runtime failure as a malformed-input error.
     * Media exceptions, {@link IllegalArgumentException} and
     * {@link NullPointerException} pass unchanged.
     *
     * @param failure the caught runtime exception
     * @return the exception to throw
     */
    static RuntimeException translate(RuntimeException failure) {
        // These pass through so caller errors are not reported as malformed input.
        if (failure instanceof MediaException || failure instanceof IllegalArgumentException
                || failure instanceof NullPointerException) {
            return failure;
        }
        // The original exception is kept as the cause.
        return new MediaException.Malformed("picture processing failed: " + failure, failure);
    }
}
