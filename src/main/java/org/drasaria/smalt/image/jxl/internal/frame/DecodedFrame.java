package org.drasaria.smalt.image.jxl.internal.frame;

import java.util.List;

import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.modular.ModularChannel;
import org.drasaria.smalt.image.jxl.internal.vardct.VarDctFrame;

/** A decoded frame: its modular channels and, when present, the VarDCT state. */
public record DecodedFrame(
        FrameHeader header,
        LfGlobal lfGlobal,
        VarDctFrame varDct,
        List<ModularChannel> modular,
        int passes
) {
}
