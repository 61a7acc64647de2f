package org.drasaria.smalt.io;

/**
 * Resolver of data references — file URLs and container boxes that name the
 * media instead of carrying it.
 */
public interface DataReferenceResolver {

    /**
     * The resolver that resolves nothing.
     */
    static DataReferenceResolver none() {
        // Always returns the same singleton.
        return NoDataReferences.INSTANCE;
    }
}
