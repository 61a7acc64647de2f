/*
 * Hands out bit readers over the frame's sections, located by the table of contents. The
 * constructor checks the TOC end against the codestream. In single-section mode, one reader
 * created up front is returned for every section request. Otherwise each request builds a reader
 * for its TOC index and records it. requireRead then uses these records to fail when a section
 * with data was never requested or was left with a byte or more unread.
 */
package org.drasaria.smalt.image.jxl.internal.frame;

import java.lang.foreign.MemorySegment;

import org.drasaria.smalt.MediaException;
import org.drasaria.smalt.image.jxl.internal.bitstream.JxlBitReader;
import org.drasaria.smalt.image.jxl.internal.header.FrameHeader;
import org.drasaria.smalt.image.jxl.internal.header.Toc;

/**
 * Section readers of a frame located by the table of contents. Readers are created as sections are requested and
 * remembered, so sections left unread can be detected afterwards.
 */
public final class Sections {

    private final MemorySegment codestream;
    private final Toc toc;
    private final int numLfGroups;
    private final int numGroups;
    /**
     * One slot per TOC entry; it stays null until that section is requested.
     */
    private final JxlBitReader[] readers;
    /**
     * In single-section mode every accessor returns this one reader, so all sections share its
     * read position.
     */
    private final JxlBitReader single;

    public Sections(MemorySegment codestream, Toc toc, FrameHeader frame) {
        this.codestream = codestream;
        this.toc = toc;
        this.numLfGroups = frame.numLfGroups();
        this.numGroups = frame.numGroups();
        if (toc.end() > codestream.byteSize()) {
            throw new MediaException.Malformed("truncated JPEG XL frame");
        }
        this.readers = new JxlBitReader[toc.sizes().length];
        this.single = toc.single() ? reader(0) : null;
    }

    /**
     * Each call starts a fresh reader at the section start and replaces any stored one, so
     * requesting a section twice restarts it.
     */
    private JxlBitReader reader(int index) {
        long offset = toc.offsets()[index];
        int size = toc.sizes()[index];
        // The offset is a long, so offset + size cannot overflow before the comparison.
        if (offset < 0 || offset + size > codestream.byteSize()) {
            throw new MediaException.Malformed("truncated JPEG XL frame section");
        }
        JxlBitReader br = new JxlBitReader(codestream, (int) offset, size);
        readers[index] = br;
        return br;
    }

    public JxlBitReader lfGlobal() {
        return single != null ? single : reader(0);
    }

    public JxlBitReader lfGroup(int lfGroup) {
        return single != null ? single : reader(1 + lfGroup);
    }

    public JxlBitReader hfGlobal() {
        return single != null ? single : reader(1 + numLfGroups);
    }

    public JxlBitReader passGroup(int pass, int group) {
        // Layout: 0 is LF global, then numLfGroups LF groups, then HF global, then numGroups
        // sections per pass; 1 LF group and 4 groups put pass 1, group 2 at index 2 + 1 + 4 + 2 =
        // 9.
        return single != null ? single : reader(2 + numLfGroups + pass * numGroups + group);
    }

    /**
     * Whether the whole frame is a single section.
     */
    public boolean isSingle() {
        return single != null;
    }

    /**
     * Verifies no section that held real data (byte padding aside) was left unread.
     */
    public void requireRead() {
        int[] sizes = toc.sizes();
        for (int i = 0; i < readers.length; i++) {
            JxlBitReader br = readers[i];
            // A section never requested carries data if its size is non-zero; a requested one if
            // at least 8 bits remain, since fewer can only be padding to the byte boundary.
            boolean carrying = br == null ? sizes[i] != 0 : br.remainingBits() >= 8;
            if (carrying) {
                throw new MediaException.Unsupported("jpeg xl section data",
                        "JPEG XL frame section " + i + " holds data the decode does not read");
            }
        }
    }
}
