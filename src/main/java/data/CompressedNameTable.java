/*
 * Edits a name table whose ROM data is run-length coded, while the displayed tiles come from
 * running the game's own load routine in a Z80 emulator. getVRAM fills a private 16 KB vram array
 * at 0x3800, and getTile and the setters compare against that array, so getVRAM must run before
 * edits are judged. Each setter first asks the NameTableDecompressor to rewrite the data into
 * plain literal runs, and drops the edit if isCompressed still reports coded data. Writes then go
 * through writeByte, which bounds-checks against getSize and re-runs isValid.
 */
package data;

import editor.Z80Factory;

import mastersystem.OutputListener;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

public class CompressedNameTable extends NameTable {

    /**
     * May be null, in which case decompress does nothing and edits on coded data are dropped.
     */
    private final NameTableDecompressor decompressor;
    /**
     * Mirror of the 16 KB video memory filled by getVRAM; entries are byte values, two per tile
     * starting at getDestination().
     */
    private final int[] vram = new int[16384];

    public CompressedNameTable(int addressNameTable, int addressLoadNameTable, NameTableDecompressor decompressor) {
        super(addressNameTable, addressLoadNameTable, -1);
        this.decompressor = decompressor;
    }

    public CompressedNameTable(int addressNameTable, int bankAddress, int addressLoadNameTable, NameTableDecompressor decompressor) {
        super(addressNameTable, bankAddress, addressLoadNameTable, -1);
        this.decompressor = decompressor;
    }

    /**
     * Hands this table to the decompressor only while the data is still coded, so every setter can
     * call it before editing.
     */
    private void decompress() {
        if (decompressor != null && isCompressed()) {
            decompressor.decompress(this);
        }
    }

    /**
     * Walks only leading literal runs (header bit 7 set, low seven bits the count, then that many
     * bytes) and doubles each count, because every tile has a low byte and a flags byte in
     * separate sections. Example: getLength 1536 with six 0xFF headers and one 0x86 gives
     * 2*(6*127+6) = 1536, so the data counts as plain. Any repeat run or short total stops the
     * walk early and leaves len unequal. With getLength 0 the data counts as plain.
     */
    public boolean isCompressed() {
        int srcAddr = getSource();

        int len = 0;

        while (len < getLength() && (RomManager.StaticAccess.readByte(srcAddr) & 0x80) != 0) {
            int runLen = RomManager.StaticAccess.readByte(srcAddr) & 0x7F;
            len += 2 * runLen;
            srcAddr += 1 + runLen;
        }

        if (len != getLength()) {
            return true;
        }
        return false;
    }

    /**
     * Accepts two sections, each a chain of runs ended by a zero byte: a header with bit 7 set is
     * followed by that many literal bytes, otherwise by one repeated byte. The first section's
     * counts sum to expLen and the second's to totLen. Both must match and lie in 1 to 0x4000, and
     * neither walk may leave the 16 KB bank holding getSource(). The second walk also stops at the
     * ROM end.
     */
    @Override
    public boolean isValid() {
        int srcAddr = getSource();

        int expLen = 0;
        int totLen = 0;
        do {
            if (RomManager.StaticAccess.readByte(srcAddr) > 0) {
                int runLen = RomManager.StaticAccess.readByte(srcAddr) & 0x7F;
                expLen += runLen;
                if ((RomManager.StaticAccess.readByte(srcAddr) & 0x80) != 0) {
                    srcAddr += runLen;
                }
                else {
                    srcAddr++;
                }
                srcAddr++;
                if ((srcAddr & ~0x3FFF) != (getSource() & ~0x3FFF)) {
                    return false;
                }
            }
            else {
                srcAddr++;
                while (totLen <= expLen && srcAddr < RomManager.StaticAccess.getRomLength() && RomManager.StaticAccess
                        .readByte(srcAddr) > 0) {
                    int runLen = RomManager.StaticAccess.readByte(srcAddr) & 0x7F;
                    totLen += runLen;
                    if ((RomManager.StaticAccess.readByte(srcAddr) & 0x80) != 0) {
                        srcAddr += runLen;
                    }
                    else {
                        srcAddr++;
                    }
                    srcAddr++;
                    if ((srcAddr & ~0x3FFF) != (getSource() & ~0x3FFF)) {
                        return false;
                    }
                }
                if (totLen != expLen) {
                    return false;
                }
                if (totLen <= 0 || totLen > 0x4000) {
                    return false;
                }
                return true;
            }
        }
        while (true);
    }

    /**
     * Assumes plain data cut into literal runs of 127, with one header before every 127 bytes.
     * Example: tile 0 is at source+1, and tile 127 is at source+129, just past the second header
     * at source+128.
     */
    private int getTileAddress(int tile) {
        return getSource() + tile + tile / 127 + 1;
    }

    /**
     * Skips the whole first section: length/2 tile bytes, one header per started run of 127, and
     * the zero terminator. Example: getLength 1536 gives 768 bytes and 7 headers, so tile 0's
     * flags sit at source+1+768+7+1 = source+777, just after the second section's header at
     * source+776.
     */
    private int getFlagsAddress(int tile) {
        return getTileAddress(tile) + getLength() / 2 + (getLength() / 2 / 127 + (getLength() / 2 % 127 > 0 ? 1 : 0)) + 1;
    }

    /**
     * Always true; setTile here keeps its own 0-511 range instead of the base class's limit that
     * depends on this.
     */
    @Override
    public boolean isFlagsFixed() {
        return true;
    }

    /**
     * Reads the cached vram rather than ROM, so it returns zeros until getVRAM has run and does
     * not see ROM edits until getVRAM runs again.
     */
    @Override
    public int[] getTile(int tile) {
        return new int[]{vram[getDestination() + tile * 2], vram[getDestination() + tile * 2 + 1]};
    }

    @Override
    public void setTile(int tile, int value) {
        // The current value is rebuilt from the cached bytes, with flags bit 0 as bit 8 over the
        // low byte: flags 0x01 and tile byte 0x23 give 0x123.
        if ((((vram[getDestination() + tile * 2 + 1] & 1) << 8) | vram[getDestination() + tile * 2]) != value) {
            // Values wider than nine bits are ignored without notice.
            if (value < 0 || value >= 512) {
                return;
            }

            // If the data is still coded after this, the edit is dropped silently, before any
            // transaction is recorded.
            decompress();
            if (isCompressed()) {
                return;
            }

            TransactionManager.getInstance().addTransactionObject(this, tile);

            writeByte(getTileAddress(tile), value & 0xFF);
            // The new flags byte is built from the cached flags with bit 0 replaced, so its other
            // bits are rewritten with what getVRAM last saw.
            writeByte(getFlagsAddress(tile), (vram[getDestination() + tile * 2 + 1] & ~0x01) | ((value >> 8) & 0x01));
        }
    }

    @Override
    public void setTiles(final int[][] vram) {
        decompress();
        if (isCompressed()) {
            return;
        }

        TransactionManager.getInstance().addTransactionObject(this, 0);

        for (int y = 0; y < vram.length; y++) {
            for (int x = 0; x < vram[y].length; x++) {
                writeByte(getTileAddress(y * getWidth() + x), vram[y][x] & 0xFF);
                // As in the base class, keeps bits 5-7 of the stored flags byte and ORs in value
                // >> 8.
                writeByte(getFlagsAddress(y * getWidth() + x), (RomManager.StaticAccess.readByte(getFlagsAddress(y * getWidth() + x)) & 0xE0) | (vram[y][x] >> 8));
            }
        }
    }

    @Override
    public void setFlags(int tile, int flags) {
        // Only the top three bits (mask 0xE0) of the cached flags are compared, and flags is ORed
        // into the byte unmasked.
        if ((vram[getDestination() + tile * 2 + 1] & 0xE0) != flags) {
            decompress();
            if (isCompressed()) {
                return;
            }

            TransactionManager.getInstance().addTransactionObject(this, tile);

            writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0xE0) | flags);
        }
    }

    @Override
    public void setPalette(int tile, int palette) {
        if ((vram[getDestination() + tile * 2 + 1] & 0x8) != palette * 8) {
            decompress();
            if (isCompressed()) {
                return;
            }

            TransactionManager.getInstance().addTransactionObject(this, tile);

            writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0x8) | (palette * 8));
        }
    }

    @Override
    public void setPriority(int tile, boolean priority) {
        int pri = priority ? 0x10 : 0;
        if ((vram[getDestination() + tile * 2 + 1] & 0x10) != pri) {
            decompress();
            if (isCompressed()) {
                return;
            }

            TransactionManager.getInstance().addTransactionObject(this, tile);

            writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0x10) | pri);
        }
    }

    @Override
    public void flipH(int tile) {
        decompress();
        if (isCompressed()) {
            return;
        }

        TransactionManager.getInstance().addTransactionObject(this, tile);

        // Unlike the other setters there is no compare first, so each call toggles bit 1 and
        // records a transaction.
        RomManager.StaticAccess.flipBitInByte(getFlagsAddress(tile), 0x02);
    }

    @Override
    public void flipV(int tile) {
        decompress();
        if (isCompressed()) {
            return;
        }

        TransactionManager.getInstance().addTransactionObject(this, tile);

        RomManager.StaticAccess.flipBitInByte(getFlagsAddress(tile), 0x04);
    }

    @Override
    public int[] getVRAM() {
        int romSize = 0x8000;
        int[] memory = new int[0x10000];
        RomManager.StaticAccess.copyFromROM(0, memory, 0, romSize);
        RomManager.StaticAccess.loadBank2(memory, getBank());
        final Z80 z80 = Z80Factory.create(memory);
        // HL gets the source as the routine sees it: addresses at or above 0x8000 are mapped into
        // slot 2, where loadBank2 placed getBank(). Example: source 0x1A123 becomes 0xA123.
        z80.setHL(getSource() >= romSize ? 0x8000 | (getSource() & 0x3FFF) : getSource());
        z80.setDE(0xC800);
        z80.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int port, int value, int cycles) {
                if (port == 0xFFFF) {
                    RomManager.StaticAccess.loadBank2(memory, value);
                }
                else if (port >= 0xC800 && port < 0xC800 + getLength()) {
                    // Writes the routine makes from 0xC800 onward land in vram at port - 0x9000,
                    // so 0xC800 maps to 0x3800, the fixed destination; only getLength bytes are
                    // taken.
                    vram[port - 0x9000] = value;
                }
            }
        });
        z80.execute(addressLoadNameTable);
        // HL ends just past the data read, so its low 14 bits joined to the source's bank bits,
        // minus one, give the last ROM byte. Example: source 0x1A123 and final HL 0xA7A4 give end
        // 0x1A7A3. Unlike the base class, this recomputes end on every call.
        end = ((getSource() & 0xFC000) | (z80.getHL() & 0x3FFF)) - 1;

        return vram;
    }

    @Override
    public int getDestination() {
        return 0x3800;
    }

    @Override
    public int getWidth() {
        return 32;
    }

    @Override
    public int getHeight() {
        return 24;
    }

    /**
     * Sums the run counts of the first section up to its zero terminator (literal runs skip their
     * bytes, repeat runs one byte) and doubles the total, because each tile also has a flags byte
     * in the second section. Example: headers 0x85, 0x03 and 0x00 give (5+3)*2 = 16.
     */
    @Override
    public int getLength() {
        int srcAddr = getSource();

        int len = 0;
        while (true) {
            if (RomManager.StaticAccess.readByte(srcAddr) > 0) {
                int runLen = RomManager.StaticAccess.readByte(srcAddr) & 0x7F;
                len += runLen;
                if ((RomManager.StaticAccess.readByte(srcAddr) & 0x80) != 0) {
                    srcAddr += runLen;
                }
                else {
                    srcAddr++;
                }
                srcAddr++;
                if ((srcAddr & ~0x3FFF) != (getSource() & ~0x3FFF)) {
                    return 0; // Ran past the bank without a terminator
                }
            }
            else {
                break;
            }
        }

        return len * 2;
    }

    @Override
    public int getSize() {
        // Adds the run headers and zero terminator of both sections, assuming runs of 127.
        // Example: getLength 1536 means 768 bytes per section with 7 headers each, so the size is
        // 1536 + 2*(7+1) = 1552. writeByte bounds-checks against this.
        return super.getSize() + 2 * (getLength() / 2 / 127 + (getLength() / 2 % 127 > 0 ? 1 : 0) + 1);
    }

    @Override
    public void moveTo(int address) {
        // Every call throws, so this table stays where its load code points.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "#" + super.toString();
    }

    /**
     * Supplies the step that rewrites this table's coded data in ROM; decompress calls it only
     * while isCompressed is true, and each caller checks isCompressed again afterwards.
     */
    public interface NameTableDecompressor {
        public void decompress(CompressedNameTable nameTable);
    }
}
