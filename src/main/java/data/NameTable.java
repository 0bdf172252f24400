/*
 * Describes one name table in ROM by the ROM addresses of the operands in the game code that loads
 * it: source pointer, destination, size bytes B and C, a column count and a bank byte.
 * Constructors and static parsers find those addresses by scanning Z80 code, descriptor lists or
 * pointer tables, and every getter reads the current operand values back from ROM. getVRAM runs
 * the game's load routine in a Z80 emulator with a TMS9918A VDP to get the decoded video memory.
 * The setters edit the ROM entries through writeByte, registering with the TransactionManager
 * before writing.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.TextProvider;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

public class NameTable implements Changable {

    /**
     * Like the other address fields, holds where an operand sits in ROM, not its value; 0 means
     * not found, and the getters for bank, destination, columns, B and C fall back to defaults
     * then.
     */
    private int addressSource;

    private int addressDestination;

    /**
     * Z80 address where emulation starts in getVRAM.
     */
    protected int addressLoadNameTable;

    private int addressBank;

    private int addressColumns;

    private int addressB;

    private int addressC;

    /**
     * Negative means each entry takes two bytes (tile byte, then flags byte). Zero or more means
     * one byte per entry, and getVRAM puts the value in register A and at 0xC10D before the load
     * routine runs.
     */
    private final int flags;

    /**
     * Last ROM byte of the data; 0 means not yet known, and getVRAM and toString fill it in.
     */
    protected int end;

    private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

    private NameTable(int addressLoadNameTable, int flags) {
        this.addressLoadNameTable = addressLoadNameTable;
        this.flags = flags;
    }

    /**
     * Creates a nametable using exactly the same addresses as you pass to it. The accuracy of all passed in addresses
     * are not checked, but should be valid otherwise the behaviour of this class will be quite unpredictable.
     */
    public NameTable(int addressSource, int addressDestination, int addressB, int addressC, int bankAddress,
            int addressLoadNameTable, int flags) {
        this(addressLoadNameTable, flags);
        this.addressSource = addressSource;
        this.addressDestination = addressDestination;
        this.addressB = addressB;
        this.addressC = addressC;
        this.addressBank = bankAddress;
    }

    /**
     * Parses and identifies a nametable from code.
     */
    public NameTable(int addressNameTable, int addressLoadNameTable, int flags) {
        this(addressLoadNameTable, flags);
        // Scan the register loads preceding the call or jump to the load routine
        while (!(RomManager.StaticAccess.readByte(addressNameTable) == 0xCD || RomManager.StaticAccess
                .readByte(addressNameTable) == 0xC3) || RomManager.StaticAccess.readWord(addressNameTable + 1) != addressLoadNameTable) {
            // Each case reads the opcode and moves past its operand bytes while noting where they
            // sit; unlisted opcodes advance one byte only. The loop ends at a CALL (0xCD) or JP
            // (0xC3) whose target word equals addressLoadNameTable.
            switch (RomManager.StaticAccess.readByte(addressNameTable++)) {
                case 0x01: // LD BC
                    // LD BC stores C first, then B, since the Z80 keeps the low byte first.
                    addressC = addressNameTable++;
                    addressB = addressNameTable++;
                    break;
                case 0x06: // LD B
                    addressColumns = addressNameTable++;
                    break;
                case 0x11: // LD DE
                    addressDestination = addressNameTable++;
                    addressNameTable++;
                    break;
                case 0x21: // LD HL
                    addressSource = addressNameTable++;
                    addressNameTable++;
                    break;
                case 0x32: // LD (xxxx), A
                    // A store to 0xFFFF right after LD A,n (opcode three bytes back) selects the
                    // bank, so the n operand two bytes back is the bank byte.
                    if (RomManager.StaticAccess.readWord(addressNameTable) == 0xFFFF && RomManager.StaticAccess
                            .readByte(addressNameTable - 3) == 0x3E) {
                        addressBank = addressNameTable - 2;
                    }
                    addressNameTable++;
                    addressNameTable++;
                    break;
                case 0x3E: // LD A
                    addressNameTable++;
                    break;
            }
        }

        // Only a missing source is reported; the object is still built, and addressNameTable now
        // points at the call.
        if (addressSource == 0) {
            System.err.println("Invalid nametable at " + Integer.toHexString(addressNameTable).toUpperCase());
        }
    }

    /**
     * Gets a good guess at nametable from the code starting at the given address, and the address of the load routine.
     */
    public NameTable(int addressNameTable, int bankAddress, int addressLoadNameTable, int flags) {
        this(addressLoadNameTable, flags);
        this.addressBank = bankAddress;
        // Stops at CALL (0xCD), JP (0xC3) or RET (0xC9) without checking the target.
        while (RomManager.StaticAccess.readByte(addressNameTable) != 0xCD && !(RomManager.StaticAccess
                .readByte(addressNameTable) == 0xC3 || RomManager.StaticAccess.readByte(addressNameTable) == 0xC9)) {
            switch (RomManager.StaticAccess.readByte(addressNameTable++)) {
                case 0x01: // LD BC
                    this.addressC = addressNameTable;
                    this.addressB = addressNameTable + 1;
                    break;
                case 0x11: // LD DE
                    addressDestination = addressNameTable;
                    break;
                case 0x21: // LD HL, xxxx
                    addressSource = addressNameTable;
                    break;
            }
            // Every instruction is taken as three bytes (opcode plus word), so the scan stays in
            // step only over three-byte loads; the switch records operand positions without moving
            // past them.
            addressNameTable += 2;
        }
    }

    /**
     * Gets the nametable information from a descriptor list found at address: a count followed by destination,
     * height and source entries.
     */
    public static NameTable[] parseNameTablesUsingDescriptor(int addressNameTableDescriptor, int addressLoadNameTable,
            int flags) {
        // The first byte is the count, and each entry is five bytes: destination word, one B byte,
        // source pointer word. Example: with a count of 2 the entries start at descriptor+1 and
        // descriptor+6. addressC stays 0, so getHeight is 1 and getWidth uses B.
        NameTable[] nameTables = new NameTable[RomManager.StaticAccess.readByte(addressNameTableDescriptor++)];

        for (int i = 0; i < nameTables.length; i++) {
            nameTables[i] = new NameTable(addressLoadNameTable, flags);
            nameTables[i].addressDestination = addressNameTableDescriptor;
            addressNameTableDescriptor += 2;
            nameTables[i].addressB = addressNameTableDescriptor++;
            nameTables[i].addressSource = addressNameTableDescriptor;
            addressNameTableDescriptor += 2;

            // The last byte of the data; getVRAM never overwrites a nonzero end.
            nameTables[i].end = nameTables[i].getSource() + nameTables[i].getLength() - 1;
        }

        return nameTables;
    }

    /**
     * Creates nametables from a table of source pointers that share the same destination, size and bank addresses.
     */
    public static NameTable[] parseNameTablesUsingTable(int addressNameTables,
            int numOfNames,
            int addressDestination,
            int addressB,
            int addressC,
            int bankAddress,
            int addressLoadNameTable, int flags) {
        NameTable[] nameTables = new NameTable[numOfNames];

        for (int i = 0; i < nameTables.length; i++) {
            nameTables[i] = new NameTable(addressLoadNameTable, flags);
            nameTables[i].addressDestination = addressDestination;
            nameTables[i].addressB = addressB;
            nameTables[i].addressC = addressC;
            nameTables[i].addressBank = bankAddress;
            // Each table's source operand is its own two-byte entry in the pointer table; all
            // other operands are shared.
            nameTables[i].addressSource = addressNameTables + i * 2;
        }

        return nameTables;
    }

    /**
     * Creates nametables from a table of pointers, where each pointed-to data starts with its size bytes.
     */
    public static NameTable[] parseNameTablesUsingDescriptorTable(int addressNameTables, int numOfNames,
            int bankAddress, int addressLoadNameTable) {
        NameTable[] nameTables = new NameTable[numOfNames];

        for (int i = 0; i < nameTables.length; i++) {
            nameTables[i] = new NameTable(addressLoadNameTable, -1);
            nameTables[i].addressBank = bankAddress;
            // addressBank must already be set, since getBank reads it; the pointer's low 14 bits
            // within that bank give the ROM offset of the data.
            final int address = (nameTables[i].getBank() * 0x4000) | (RomManager.StaticAccess
                    .readWord(addressNameTables + i * 2) & 0x3FFF);
            // The data's first two bytes serve as C and B, so width and height come from the data
            // itself while the source operand stays the pointer entry.
            nameTables[i].addressB = address + 1;
            nameTables[i].addressC = address;
            nameTables[i].addressSource = addressNameTables + i * 2;
        }

        return nameTables;
    }

    public boolean isValid() {
        return true;
    }

    public int[] getVRAM() {
        final int[] vram;
        int romSize = 0x8000;
        int[] memory = new int[0x10000];
        RomManager.StaticAccess.copyFromROM(0, memory, 0, romSize);
        RomManager.StaticAccess.loadBank2(memory, getBank());
        final Z80 z80 = Z80Factory.create(memory);
        final TMS9918A vdp = new TMS9918A(262);
        // The VDP's VRAM array is returned directly, so whatever the routine writes through the
        // VDP ports ends up in the result.
        vram = vdp.getVRAM();
        z80.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int port, int value, int cycles) {
                if (port == 0xFFFF) {
                    RomManager.StaticAccess.loadBank2(memory, value);
                }
                else if (port >> 6 == 0x02) {
                    // A negative value marks a port read, and the VDP's answer is fed back to the
                    // Z80 as input.
                    if (value < 0) {
                        z80.setInput(vdp.readByte(port & 1, cycles));
                    }
                    else {
                        vdp.processInput(port & 1, value, cycles);
                    }
                }
            }
        });
        vdp.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int port, int value, int cycles) {
                // Any VDP output other than on port 3 aborts emulation with an exception.
                if (port != 0x03) {
                    throw new IllegalStateException("Nametables should only write to VRAM");
                }
            }
        });

        for (int i = 0, columns = getColumns(); i < columns; i++) {
            // One column's data spans B * C bytes, so column i starts stride bytes further on.
            final int stride = RomManager.StaticAccess.readByte(addressB) * RomManager.StaticAccess.readByte(addressC);
            // If the source lies in the banked area, map it into slot 2
            z80.setHL((getSource() >= romSize ? 0x8000 | (getSource() & 0x3FFF) : getSource()) + (i * stride));
            if (flags >= 0) {
                memory[0xC10D] = flags;
                z80.setAF(flags << 8);
            }
            // A load routine below 0x4000 gets DE as a VRAM address with bit 14 set, two bytes
            // further per column; otherwise DE points at the RAM buffer at 0xC800. Example:
            // destination 0x3800 and column 1 give 0x7802.
            z80.setDE(addressLoadNameTable > 0 && addressLoadNameTable < 0x4000 ? 0x4000 | (getDestination() + i * 2)
                    : 0xC800);
            z80.addOutputListener(new OutputListener() {
                @Override
                public void outputAvailable(int port, int value, int cycles) {
                    if (port == 0xFFFF) {
                        RomManager.StaticAccess.loadBank2(memory, value);
                    }
                    else if (port >= 0xC800 && port - 0x9000 < vram.length) {
                        // Writes to the RAM buffer land in vram at port - 0x9000, so 0xC800
                        // becomes 0x3800, and the index must stay inside vram.
                        vram[port - 0x9000] = value;
                    }
                }
            });
            // B goes in the high byte and C in the low byte; an operand that was not found leaves
            // its half 0.
            int bc = 0;
            if (addressB > 0) {
                bc = RomManager.StaticAccess.readByte(addressB) << 8;
            }
            if (addressC > 0) {
                bc |= RomManager.StaticAccess.readByte(addressC);
            }
            z80.setBC(bc);
            z80.execute(addressLoadNameTable);
        }
        // Computed once from the last column's HL; an end already set, as by the descriptor
        // parser, is kept. Example: source 0x4100 and final HL 0x4500 give 0x4000 + 0x0500 - 1 =
        // 0x44FF.
        if (end == 0) {
            end = ((getSource() & 0xFC000) | (z80.getHL() & 0x3FFF)) - 1;
        }

        return vram;
    }

    private int getTileAddress(int tile) {
        final int stride = RomManager.StaticAccess.readByte(addressB) * RomManager.StaticAccess.readByte(addressC);
        // Rows in a column are 1 or 2 bytes apart, and columns are stride bytes apart. Example
        // with two-byte entries, 2 columns and stride 0x30: tile 5 is row 2, column 1, at source +
        // 4 + 0x30.
        return getSource() + tile / getColumns() * (flags >= 0 ? 1 : 2) + tile % getColumns() * stride;
    }

    private int getFlagsAddress(int tile) {
        // In two-byte mode the flags byte follows its tile byte.
        return getTileAddress(tile) + 1;
    }

    public boolean isFlagsFixed() {
        if (flags >= 0) {
            return true;
        }
        return false;
    }

    public int[] getTile(int tile) {

        return new int[]{RomManager.StaticAccess.readByte(getTileAddress(tile)),
                RomManager.StaticAccess.readByte(getFlagsAddress(tile))};
    }

    public void setTile(int tile, int value) {
        if ((((RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & 1) << 8) | RomManager.StaticAccess
                .readByte(getTileAddress(tile))) != value) {
            // Bit 8 is stored in the flags byte, so fixed flags take tiles 0-255 only.
            if (value < 0 || value >= (isFlagsFixed() ? 256 : 512)) {
                return;
            }

            TransactionManager.getInstance().addTransactionObject(this, tile);

            writeByte(getTileAddress(tile), value & 0xFF);
            // With fixed flags there is no flags byte per tile.
            if (!isFlagsFixed()) {
                writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0x01) | ((value >> 8) & 0x01));
            }
        }
    }

    public void setTiles(final int[][] vram) {
        TransactionManager.getInstance().addTransactionObject(this, 0);

        for (int y = 0; y < vram.length; y++) {
            for (int x = 0; x < vram[y].length; x++) {
                writeByte(getTileAddress(y * getWidth() + x), vram[y][x] & 0xFF);
                // Keeps the top three flag bits and takes the low bits from the high byte of the
                // value; with fixed flags there is no flags byte per tile.
                if (!isFlagsFixed()) {
                    writeByte(getFlagsAddress(y * getWidth() + x), (RomManager.StaticAccess.readByte(getFlagsAddress(y * getWidth() + x)) & 0xE0) | (vram[y][x] >> 8));
                }
            }
        }
    }

    public void setFlags(int tile, int flags) {
        // Flags occupy bits 5-7 (mask 0xE0); those bits are cleared and the new value is ORed in
        // unmasked.
        if ((RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & 0xE0) != flags) {
            TransactionManager.getInstance().addTransactionObject(this, tile);

            writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0xE0) | flags);
        }
    }

    public void setPalette(int tile, int palette) {
        // Palette is bit 3: palette 1 sets 0x08 and palette 0 clears it.
        if ((RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & 0x8) != palette * 8) {
            TransactionManager.getInstance().addTransactionObject(this, tile);

            writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0x8) | (palette * 8));
        }
    }

    public void setPriority(int tile, boolean priority) {
        int pri = priority ? 0x10 : 0;
        // Priority is bit 4 (0x10), and nothing is written when it already matches.
        if ((RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & 0x10) != pri) {
            TransactionManager.getInstance().addTransactionObject(this, tile);

            writeByte(getFlagsAddress(tile), (RomManager.StaticAccess.readByte(getFlagsAddress(tile)) & ~0x10) | pri);
        }
    }

    public void flipH(int tile) {
        TransactionManager.getInstance().addTransactionObject(this, tile);

        // Toggles bit 1 without a compare, so two calls restore the byte; flipV works the same on
        // bit 2.
        RomManager.StaticAccess.flipBitInByte(getFlagsAddress(tile), 0x02);
    }

    public void flipV(int tile) {
        TransactionManager.getInstance().addTransactionObject(this, tile);

        RomManager.StaticAccess.flipBitInByte(getFlagsAddress(tile), 0x04);
    }

    public void startMoving() {
        // Registers the table with index -1, the same value moveTo, setSource and setDestination
        // pass for changes to the table as a whole.
        TransactionManager.getInstance().addTransactionObject(this, -1);
    }

    public void moveTo(int address) {
        // A target in the banked area needs a bank operand to point at, so without one nothing
        // moves.
        if (address >= 0x8000 && addressBank == 0) {
            System.err.println("Failed to move nametable!");
            return;
        }

        int length = getLength();
        int source = getSource();
        TransactionManager.getInstance().addTransactionObject(this, -1);
        // The data is read before the old area is filled with 0xFF and written after it, so an
        // overlapping target keeps the moved bytes.
        int[] buffer = RomManager.StaticAccess.readBytes(new int[length], source);
        RomManager.StaticAccess.fill(source, source + length, 0xFF);
        RomManager.StaticAccess.writeBytes(buffer, address);
        // Only the pointer and bank operands change; end keeps its old value.
        setSource(address);
    }

    public void setSource(int address) {
        if (address >= 0x8000 && addressBank == 0) {
            System.err.println("Failed to set source of nametable!");
            return;
        }

        TransactionManager.getInstance().addTransactionObject(this, -1);

        RomManager.getInstance().writeByte(addressSource, address & 0xFF);
        // The pointer is stored as a slot-2 address: low byte, then bits 8-13 with bit 7 set.
        // Example: 0x1A7A3 becomes 0xA7A3, and the bank byte becomes 0x80 | 6 = 0x86.
        RomManager.getInstance().writeByte(addressSource + 1, 0x80 | ((address >> 8) & 0x3F));
        if (addressBank > 0) {
            RomManager.getInstance().writeByte(addressBank, 0x80 | (address / 0x4000));
        }
    }

    public void setDestination(int address) {
        // Rewrites only when either byte differs. The high byte gets 0x78 ORed in and
        // getDestination masks with 0x3FFF, so 0x3800 is stored as 0x00, 0x78 and read back as
        // 0x3800.
        if (RomManager.StaticAccess.readByte(addressDestination) != (address & 0xFF) || RomManager.StaticAccess
                .readByte(addressDestination + 1) != (0x78 | (address >> 8))) {
            TransactionManager.getInstance().addTransactionObject(this, -1);

            RomManager.getInstance().writeByte(addressDestination, address & 0xFF);
            RomManager.getInstance().writeByte(addressDestination + 1, 0x78 | (address >> 8));
        }
    }

    public int getBank() {
        if (addressBank > 0) {
            // Bit 7 of the bank byte, set by setSource, is dropped; without a bank operand, bank 2
            // is assumed.
            return RomManager.StaticAccess.readByte(addressBank) & 0x7F;
        }
        return 2;
    }

    public int getSource() {
        int address = RomManager.StaticAccess.readWord(addressSource);
        // Pointers into slot 2 are turned into ROM offsets using the current bank.
        if (address >= 0x8000) {
            address = RomManager.RESOLVE_ADDRESS(address, getBank());
        }
        return address;
    }

    public int getDestination() {
        if (addressDestination > 0) {
            // Bits 14-15 of the stored word are dropped; without a destination operand, 0x3800 is
            // used.
            return RomManager.StaticAccess.readWord(addressDestination) & 0x3FFF;
        }
        return 0x3800;
    }

    private int getColumns() {
        // A missing operand and a zero byte both mean one column.
        if (addressColumns == 0 || RomManager.StaticAccess.readByte(addressColumns) == 0) {
            return 1;
        }
        return RomManager.StaticAccess.readByte(addressColumns);
    }

    public int getWidth() {
        if (addressC > 0) {
            // C, or B when there is no C operand, is a byte count per row, halved for two-byte
            // entries. Example: C = 64, B = 24, one column and two-byte entries give width 32 and
            // height 24.
            return getColumns() * RomManager.StaticAccess.readByte(addressC) / (flags >= 0 ? 1 : 2);
        }
        return getColumns() * RomManager.StaticAccess.readByte(addressB) / (flags >= 0 ? 1 : 2);
    }

    public int getHeight() {
        if (addressC > 0) {
            return RomManager.StaticAccess.readByte(addressB);
        }
        return 1;
    }

    public int getLength() {
        // Counts bytes, not tiles: the example above gives 24 * 32 * 2 = 1536.
        return getHeight() * getWidth() * (flags >= 0 ? 1 : 2);
    }

    public int getSize() {
        // Subclasses may add bytes beyond the entries, and writeByte bounds-checks against this.
        return getLength();
    }

    protected int writeByte(int address, int value) {
        // Rejects addresses outside source to source + getSize() - 1, so edits stay inside the
        // table's data.
        if (address < getSource() || address >= getSource() + getSize()) {
            throw new IllegalArgumentException(
                    Integer.toHexString(address) + " is outside of current nametable.");
        }
        int retval = RomManager.getInstance().writeByte(address, value);
        // isValid runs after the byte is written, so an exception here follows a change already
        // made in ROM.
        if (isValid() == false) {
            throw new IllegalStateException(
                    "Failed to write to " + Integer.toHexString(address) + " because the nametable starting from " + Integer
                            .toHexString(getSource()) + " are invalid.");
        }
        return retval;
    }

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangeNameTable");
    }

    @Override
    public final void fireChangeOccurred(Change change) {
        for (ChangeListener listener : listeners) {
            listener.changeOccurred(change);
        }
    }

    @Override
    public final void addChangeListener(ChangeListener listener) {
        if (listeners.contains(listener) == false) {
            // New listeners go to the front and duplicates are ignored, so fireChangeOccurred
            // calls the newest first.
            listeners.addFirst(listener);
        }
    }

    @Override
    public final void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        // end is filled lazily by running the whole load routine through getVRAM.
        if (end == 0) {
            getVRAM();
        }
        return "NameTable@" + Integer.toHexString(getSource()).toUpperCase() + "-" + Integer.toHexString(end)
                .toUpperCase();
    }
}
