package org.drasaria.smalt.image.color;

/// Tone mapping methods.
public enum ToneMapping {

    /// Tone mapping with a BT.2390 curve.
    BT2390,

    /// Clipping to the destination range.
    CLIP
}
