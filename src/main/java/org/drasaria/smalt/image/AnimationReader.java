package org.drasaria.smalt.image;

/**
 * Reader of animation frames. {@code close} does nothing by default and is called
 * automatically by a try-with-resources block.
 *
 * @see AutoCloseable
 */
public interface AnimationReader extends AutoCloseable {
    /**
     * Declares no exception, so try-with-resources needs no catch clause for close.
     */
    @Override
    default void close() {
    }
}
