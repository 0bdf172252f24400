package data;

import rom.RomManager;

/**
 * Tiles stored as 4 bit planes, each a run-length stream: a header h, then h &amp; 0x7F literal bytes
 * when bit 7 is set, else one byte repeated h times; h = 0 ends the plane. Byte k of plane p is
 * VRAM byte 4k + p of the block. Edits are written in place only while every run is literal, so
 * each VRAM byte has its own ROM byte.
 */
public class CompressedTiles extends Tiles {

    private final TilesDecompressor decompressor;

    /**
     * Creates a compressed block at {@code source} that the routine at {@code loader} decodes to the
     * VDP write address {@code destination}; {@code decompressor} may be null.
     */
    public CompressedTiles(int loader, int source, int destination, boolean flag, TilesDecompressor decompressor) {
        super(loader, source, destination, 0, flag);
        this.decompressor = decompressor;
    }

    /**
     * Walks the four planes and returns {decoded bytes, bytes in ROM, repeat runs, 1 if valid}.
     * A plane that runs past the source's 16 KB bank gives length 0 and invalid.
     */
    private int[] walk() {
        int address = getSource();
        int length = 0;
        int repeats = 0;
        int first = -1;
        boolean equal = true;
        for (int plane = 0; plane < 4; plane++) {
            int planeLength = 0;
            int header;
            do {
                if ((address & ~0x3FFF) != (getSource() & ~0x3FFF) || address >= RomManager.StaticAccess.getRomLength()) {
                    return new int[]{0, address - getSource(), repeats, 0};
                }
                header = RomManager.StaticAccess.readByte(address++);
                planeLength += header & 0x7F;
                if ((header & 0x80) != 0) {
                    address += header & 0x7F;
                }
                else if (header != 0) {
                    address++;
                    repeats++;
                }
            }
            while (header != 0);
            equal &= first < 0 || planeLength == first;
            first = planeLength;
            length += planeLength;
        }
        return new int[]{length, address - getSource(), repeats, equal && length > 0 && length <= 0x4000 ? 1 : 0};
    }

    /**
     * Returns the number of decoded bytes, 0 when a plane has no end inside the bank.
     */
    @Override
    public int getLength() {
        return walk()[0];
    }

    /**
     * Returns the bytes the four planes take in the ROM, headers and terminators included.
     */
    @Override
    public int getSize() {
        return walk()[1];
    }

    /**
     * True while any run repeats a byte.
     */
    public boolean isCompressed() {
        return walk()[2] > 0;
    }

    /**
     * Valid when the four planes end inside the source's bank and decode to the same nonzero
     * number of bytes, at most 0x4000 in all.
     */
    @Override
    public boolean isValid() {
        return walk()[3] == 1;
    }

    /**
     * Asks the decompressor, if any, to make the runs literal; refuses while any run repeats.
     */
    @Override
    protected boolean prepareWrite() {
        if (decompressor != null && isCompressed()) {
            decompressor.decompress(this);
        }
        return !isCompressed();
    }

    /**
     * Finds VRAM byte {@code offset} in its plane's runs: its ROM byte in a literal run, else -1.
     */
    @Override
    protected int getRomAddress(int offset) {
        int address = getSource();
        int position = 0;
        for (int plane = 0; ; ) {
            final int header = RomManager.StaticAccess.readByte(address++);
            final int count = header & 0x7F;
            if (header == 0) {
                if (++plane > offset % 4) {
                    return -1;
                }
                position = 0;
            }
            else if (plane == offset % 4 && offset / 4 < position + count) {
                return (header & 0x80) != 0 ? address + offset / 4 - position : -1;
            }
            else {
                position += count;
                address += (header & 0x80) != 0 ? count : 1;
            }
        }
    }

    @Override
    public String toString() {
        // The leading # marks compressed tiles.
        return "#" + super.toString();
    }

    /**
     * Makes a block's runs literal so it can be edited; the block stays read-only if it does not.
     */
    public interface TilesDecompressor {
        public void decompress(CompressedTiles tiles);
    }
}
