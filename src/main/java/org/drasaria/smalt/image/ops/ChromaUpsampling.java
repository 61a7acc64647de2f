package org.drasaria.smalt.image.ops;

/**
 * Sub-sampled chroma reconstruction filter used when a chroma-subsampled image is upsampled to the luma
 * resolution.
 */
public enum ChromaUpsampling {

    /** Triangle (fancy) filter - smooth chroma reconstruction. */
    TRIANGLE,

    /** Nearest-neighbour chroma sample replication - the fastest reconstruction, with per-block staircasing. */
    NEAREST
}
