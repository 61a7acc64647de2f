/*
 * Singleton behind DataReferenceResolver.none(); its toString names that factory.
 */
package org.drasaria.smalt.io;

/** Resolves nothing. */
enum NoDataReferences implements DataReferenceResolver {
    INSTANCE;

    @Override
    public String toString() {
        return "DataReferenceResolver.none()";
    }
}
