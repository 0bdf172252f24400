package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.TextProvider;

import java.util.Arrays;
import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Block of tile patterns that the game's routine at the loader address copies from the ROM to VRAM.
 * A tile is 32 VRAM bytes: 8 rows of 4 bit-plane bytes, bit 7 the left pixel. Loader 0 or -1 means
 * the ROM holds the bytes exactly as in VRAM; with 1 bit per pixel the ROM holds one byte a row,
 * set bits being colour 1. Edits write the ROM byte that holds the pixel; changes carry the tile
 * index within the block.
 */
public class Tiles implements Changable {

    private final int loader;

    private final int source;

    private final int destination;

    private final int size;

    private final int bitsPerPixel;

    /**
     * Kept as given: the callers do not tell what it means, so nothing depends on it.
     */
    private final boolean flag;

    private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

    /**
     * Decoded VRAM bytes, valid while the ROM bytes they came from equal romSnapshot.
     */
    private int[] data;

    private int[] romSnapshot;

    /**
     * Creates a 4 bpp block of {@code size} ROM bytes at {@code source}, loaded to the VDP write
     * address {@code destination} (VRAM address | 0x4000) by the routine at {@code loader}.
     */
    public Tiles(int loader, int source, int destination, int size, boolean flag) {
        this(loader, source, destination, size, 4, flag);
    }

    /**
     * Creates a block stored with {@code bitsPerPixel} bits per pixel in the ROM (4 or 1).
     */
    public Tiles(int loader, int source, int destination, int size, int bitsPerPixel, boolean flag) {
        this.loader = loader;
        this.source = source;
        this.destination = destination;
        this.size = size;
        this.bitsPerPixel = bitsPerPixel;
        this.flag = flag;
    }

    /**
     * Returns the ROM address of the block.
     */
    public int getSource() {
        return source;
    }

    /**
     * Returns the VDP write address as given (VRAM address | 0x4000).
     */
    public int getDestination() {
        return destination;
    }

    /**
     * Returns the number of bytes the block takes in the ROM.
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns the number of bytes the block fills in VRAM.
     */
    public int getLength() {
        return size * 4 / bitsPerPixel;
    }

    /**
     * Uncompressed blocks are always valid.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Returns a copy of the block's VRAM bytes.
     */
    public int[] getData() {
        return decode().clone();
    }

    /**
     * Returns the colour (0-15) of pixel x, y of tile {@code tile} of the block.
     */
    public int getPixel(int tile, int x, int y) {
        final int[] data = decode();
        int colour = 0;
        for (int plane = 0; plane < 4; plane++) {
            colour |= ((data[tile * 32 + y * 4 + plane] >> (7 - x)) & 1) << plane;
        }
        return colour;
    }

    /**
     * Sets pixel x, y of tile {@code tile} to {@code colour}; dropped when the block cannot store it.
     */
    public void setPixel(int tile, int x, int y, int colour) {
        final int[] bytes = copyTile(tile);
        for (int plane = 0; plane < 4; plane++) {
            bytes[y * 4 + plane] = (bytes[y * 4 + plane] & ~(0x80 >> x)) | (((colour >> plane) & 1) << (7 - x));
        }
        pasteTile(tile, bytes);
    }

    /**
     * Returns the 32 VRAM bytes of tile {@code tile}.
     */
    public int[] copyTile(int tile) {
        return Arrays.copyOfRange(decode(), tile * 32, tile * 32 + 32);
    }

    /**
     * Writes the 32 VRAM bytes {@code bytes} to tile {@code tile}. Only the bytes that differ are
     * written, and nothing is written when one of them has no ROM byte to hold it.
     */
    public void pasteTile(int tile, int[] bytes) {
        final int[] old = copyTile(tile);
        if (Arrays.equals(old, bytes) || !prepareWrite()) {
            return;
        }
        final int[] addresses = new int[32];
        for (int i = 0; i < 32; i++) {
            addresses[i] = old[i] == bytes[i] ? -1 : getRomAddress(tile * 32 + i);
            if (old[i] != bytes[i] && addresses[i] < 0) {
                return;
            }
        }

        TransactionManager.getInstance().addTransactionObject(this, tile);

        for (int i = 0; i < 32; i++) {
            if (addresses[i] >= 0) {
                RomManager.StaticAccess.writeByte(addresses[i], bytes[i]);
            }
        }
    }

    /**
     * Returns the ROM address of the byte holding VRAM byte {@code offset} of the block, or -1 when
     * no ROM byte holds it (planes 1-3 of a 1 bpp block).
     */
    protected int getRomAddress(int offset) {
        if (bitsPerPixel == 1) {
            return offset % 4 == 0 ? source + offset / 4 : -1;
        }
        return source + offset;
    }

    /**
     * Called before a write; returns false to refuse it.
     */
    protected boolean prepareWrite() {
        return true;
    }

    /**
     * Returns the cached VRAM bytes, decoding them again once the block's ROM bytes have changed.
     */
    private int[] decode() {
        final int[] rom = RomManager.StaticAccess.readBytes(new int[getSize()], source);
        if (data == null || !Arrays.equals(rom, romSnapshot)) {
            data = loader == 0 || loader == -1 ? rom.clone() : runLoader();
            romSnapshot = rom;
        }
        return data;
    }

    /**
     * Runs the loader with HL = source in the slot-2 window (its bank loaded), DE = destination and
     * BC = size, and returns the getLength() bytes it wrote to VRAM at the destination.
     */
    private int[] runLoader() {
        final int[] memory = new int[0x10000];
        RomManager.StaticAccess.copyFromROM(0, memory, 0, 0x8000);
        RomManager.StaticAccess.loadBank2(memory, source / 0x4000);
        final Z80 z80 = Z80Factory.create(memory);
        final TMS9918A vdp = new TMS9918A(262);
        z80.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int port, int value, int cycles) {
                if (port == 0xFFFF) {
                    RomManager.StaticAccess.loadBank2(memory, value);
                }
                else if (port >> 6 == 0x02) {
                    if (value < 0) {
                        z80.setInput(vdp.readByte(port & 1, cycles));
                    }
                    else {
                        vdp.processInput(port & 1, value, cycles);
                    }
                }
            }
        });
        z80.setHL(0x8000 | (source & 0x3FFF));
        z80.setDE(destination);
        z80.setBC(getSize());
        z80.execute(loader);

        final int[] vram = vdp.getVRAM();
        final int[] data = new int[getLength()];
        for (int i = 0; i < data.length; i++) {
            data[i] = vram[(destination + i) & 0x3FFF];
        }
        return data;
    }

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangeTiles");
    }

    @Override
    public final void fireChangeOccurred(Change change) {
        for (ChangeListener listener : listeners) {
            listener.changeOccurred(change);
        }
    }

    @Override
    public final void addChangeListener(ChangeListener listener) {
        // Duplicates are ignored, and the newest listener is notified first.
        if (listeners.contains(listener) == false) {
            listeners.addFirst(listener);
        }
    }

    @Override
    public final void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return "Tiles@" + Integer.toHexString(source).toUpperCase();
    }
}
