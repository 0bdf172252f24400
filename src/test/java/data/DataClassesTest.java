/*
 * Each test loads a fresh 128 KB image into the shared ROM, builds data objects over fixed offsets
 * and checks what they read. It then runs edits through the transaction manager, diffs the whole
 * ROM against a snapshot to find which bytes changed, and undoes through the undo history. The Z80
 * loaders and data blocks are all written into the image by setup before every test, so later
 * tests never see earlier writes.
 */
package data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import changes.UndoRedoManager;

import cyreno.data.CyrenoMetaTileset;
import cyreno.data.PaletteDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * Palettes, tile blocks, tilesets and meta tiles on a small image whose loaders are a few bytes of
 * Z80 written here: 0x198 copies BC bytes to VRAM, 0x25A writes each byte as the planes b,0,0,0,
 * 0x3AE decodes four RLE planes to VRAM DE+p, DE+p+4, ...
 */
class DataClassesTest {

    private static final String COPY = "7BD3BF7AD3BF7ED3BE230B78B120F7C9";
    private static final String ONE_BPP = "7BD3BF7AD3BF7ED3BEAFD3BED3BED3BE230B78B120F0C9";
    private static final String RLE = "0604C5D57E23B72819" + "47CBB8CB7F2009" + "7E23CDD60310FB18EB"
            + "7E23CDD60310F918E2" + "D113C110DBC9" + "4F7BD3BF7AD3BF79D3BE13131313C9";

    /**
     * 0x20000 bytes are eight 0x4000 banks, enough to hold the data at 0x14000 and the meta tiles
     * at 0x10900.
     */
    private final byte[] image = new byte[0x20000];

    private final RomManager rom = RomManager.getInstance();

    /**
     * Writes a hex string two digits per byte from the address on.
     */
    private void put(int address, String hex) {
        for (int i = 0; i < hex.length(); i += 2) {
            image[address + i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
    }

    @BeforeEach
    void loadImage() {
        put(0x198, COPY);
        put(0x25A, ONE_BPP);
        put(0x3AE, RLE);
        for (int i = 0; i < 0x40; i++) {
            image[0x8000 + i] = (byte) (i * 7);     // 4 bpp block, 2 tiles
        }
        image[0x8100 + 8 + 6] = (byte) 0x81;        // 1 bpp block, tile 1 row 6
        for (int p = 0; p < 4; p++) {
            // literal: 8 bytes a plane; repeated: plane 0 is 8 times 0xFF, planes 1-3 8 zeros
            put(0x14000 + 10 * p, "88" + "0102030405060708" + "00");
            put(0x14100 + 3 * p, p == 0 ? "08FF00" : "080000");
        }
        put(0x100, "03040000000A0B0C0D");                     // descriptor: offset 3, 4 colours
        put(0x1087D, "0089108900000000");                     // meta tile pointers 0x8900, 0x8910
        put(0x10900, "00010101020103010401050106010701");     // tiles 256-263
        put(0x10910, "00000100020003000400050006000700");   // tiles below 256: invalid
        // The image is fully set up before this line, since load copies it and later writes to the
        // array would not reach the ROM.
        rom.load(image);
        // Cleared so that canUndo and undo see only the steps this test makes.
        UndoRedoManager.getInstance().clear();
    }

    /**
     * Returns, in ascending order, every offset whose byte differs from the snapshot.
     */
    private int[] changedAddresses(byte[] before) {
        final byte[] after = rom.toByteArray();
        final List<Integer> changed = new ArrayList<Integer>();
        for (int i = 0; i < after.length; i++) {
            if (after[i] != before[i]) {
                changed.add(i);
            }
        }
        return changed.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * One runTransaction is one undo step; a step whose bytes end where they started is not
     * recorded and fires nothing.
     */
    private static void edit(Runnable edit) {
        TransactionManager.getInstance().runTransaction(edit);
    }

    @Test
    void palettesReadThroughTheirAddressesAndUndo() {
        // The colours start at 0x105: after the descriptor's two header bytes, skipping the three
        // bytes its offset gives.
        final Palette descriptor = new PaletteDescriptor(0x100);
        assertArrayEquals(new int[]{0x0A, 0x0B, 0x0C, 0x0D}, descriptor.getColors());
        final Palette remapped = new PaletteDescriptor(0x100) {
            @Override
            protected int getColorAddress(int index) {
                return index == 2 ? 0x8001 : super.getColorAddress(index);
            }
        };
        // Colour 2 now reads image byte 0x8001, which setup filled with 1 * 7 = 7.
        assertArrayEquals(new int[]{0x0A, 0x0B, 7, 0x0D}, remapped.getColors());

        final int[] data = new int[1];
        remapped.addChangeListener(c -> data[0] = c.getData(remapped));
        final byte[] before = rom.toByteArray();
        edit(() -> remapped.setColor(2, 0x3F));
        assertArrayEquals(new int[]{0x8001}, changedAddresses(before));
        assertEquals(2, data[0]);
        edit(() -> remapped.setRow(0, new int[]{0x0A, 0x0B, 0x3F, 0x30, 1, 2}));
        // A whole-row edit reports -1 rather than a colour index; colour 3 is at 0x108, and colour
        // 2 already holds 0x3F.
        assertEquals(-1, data[0]);
        assertEquals(0x30, rom.readByte(0x108));
        // Two undos, one per edit step, bring back the snapshot.
        UndoRedoManager.getInstance().undo(remapped);
        UndoRedoManager.getInstance().undo(remapped);
        assertArrayEquals(before, rom.toByteArray());
        assertFalse(UndoRedoManager.getInstance().canUndo(remapped));
    }

    @Test
    void pixelEditsWriteTheByteHoldingThePixel() {
        final Tiles planar = new Tiles(0x198, 0x8000, 0x6400, 0x40, false);
        final Tiles oneBpp = new Tiles(0x25A, 0x8100, 0x6440, 0x10, 1, false);
        assertEquals("Tiles@8000", planar.toString());
        // tile 1 row 3 = bytes 44-47: 0x34, 0x3B, 0x42, 0x49; pixel 2 (bit 5) is set in planes 0 and 1
        assertEquals(3, planar.getPixel(1, 2, 3));
        // Writing 7 sets bit 5 in planes 0-2; bytes 44 and 45 (0x34, 0x3B) already have it and
        // plane 3 (0x49) stays clear, so only byte 46 changes: 0x42 | 0x20 = 0x62.
        byte[] before = rom.toByteArray();
        edit(() -> planar.setPixel(1, 2, 3, 7));
        assertArrayEquals(new int[]{0x8000 + 46}, changedAddresses(before));
        assertEquals(0x62, rom.readByte(0x8000 + 46));
        assertEquals(7, planar.getPixel(1, 2, 3));

        // The 0x10 source bytes give 0x40 VRAM bytes, as the loader pads each byte with three zero
        // planes.
        assertEquals(0x40, oneBpp.getLength());
        assertEquals(1, oneBpp.getPixel(1, 0, 6));
        before = rom.toByteArray();
        edit(() -> oneBpp.setPixel(1, 5, 6, 2));
        // A value of 2 needs plane 1, which 1 bpp lacks, so nothing is written.
        assertArrayEquals(new int[0], changedAddresses(before));
        edit(() -> oneBpp.setPixel(1, 5, 6, 1));
        // The snapshot is still the one from before the rejected write; pixel 5 is bit 2, so 0x81
        // becomes 0x85.
        assertArrayEquals(new int[]{0x8100 + 8 + 6}, changedAddresses(before));
        assertEquals(0x85, rom.readByte(0x8100 + 14));
        assertEquals(1, oneBpp.getPixel(1, 5, 6));
    }

    @Test
    void compressedTilesAreEditedOnlyOnLiteralRuns() {
        final CompressedTiles literal = new CompressedTiles(0x3AE, 0x14000, 0x6480, false, null);
        final CompressedTiles repeated = new CompressedTiles(0x3AE, 0x14100, 0x64A0, false, null);
        // One tile of 32 bytes comes from 4 planes of 10 bytes: a header, 8 literal bytes and a
        // closing zero.
        assertEquals(32, literal.getLength());
        assertEquals(40, literal.getSize());
        assertFalse(literal.isCompressed());
        // 3 bytes a plane: 4 * 3 = 12.
        assertEquals(12, repeated.getSize());
        assertTrue(repeated.isCompressed() && repeated.isValid());
        assertTrue(literal.toString().startsWith("#"));
        // Plane 0 is all 0xFF and the rest zero, so every pixel reads 1.
        assertEquals(1, repeated.getPixel(0, 4, 4));

        final byte[] before = rom.toByteArray();
        edit(() -> repeated.setPixel(0, 4, 4, 0));
        assertArrayEquals(new int[0], changedAddresses(before));
        // plane 1 byte 2 (row 2) is the third literal byte of the second plane
        edit(() -> literal.setPixel(0, 0, 2, 2));
        // The byte 0x03 becomes 0x83; plane 0's row-2 byte is also 0x03 with bit 7 clear, so it
        // needs no write.
        assertArrayEquals(new int[]{0x14000 + 10 + 3}, changedAddresses(before));
        assertEquals(2, literal.getPixel(0, 0, 2));
    }

    @Test
    void tilesetsLayBlocksInVramAndPassOnTileNumbers() {
        final Tiles planar = new Tiles(0x198, 0x8000, 0x6400, 0x40, false);
        final Tiles oneBpp = new Tiles(0x25A, 0x8100, 0x6440, 0x10, 1, false);
        final Tileset tileset = new Tileset(planar);
        tileset.addTiles(oneBpp);
        final int[] vram = tileset.getVRAM();
        assertEquals(0x4000, vram.length);
        // VRAM address 0x6400 lands at index 0x2400, so index 0x2405 holds source byte 5.
        assertEquals(7 * 5, vram[0x2405]);
        assertEquals(0x81, vram[0x2440 + 32 + 6 * 4]);
        // The planar block covers tiles 0x120-0x121 (0x2400 / 32), the 1 bpp block at 0x2440
        // covers 0x122-0x123.
        assertTrue(tileset.contains(0x120) && tileset.contains(0x123));
        assertFalse(tileset.contains(0x124) || tileset.contains(0x11F));
        assertSame(oneBpp, tileset.getTilesAt(0x2450));
        assertNull(tileset.getTilesAt(0x2480));

        final int[] data = new int[]{-5};
        tileset.addChangeListener(c -> data[0] = c.getData(tileset));
        edit(() -> oneBpp.setPixel(1, 0, 0, 1));
        // Tile 1 of the block at 0x2440 is tile 0x123, and its row 0, plane 0 sits at 0x2460.
        assertEquals(0x123, data[0]);
        assertEquals(0x80, tileset.getVRAM()[0x2460]);
        UndoRedoManager.getInstance().undo(oneBpp);
        assertEquals(0, tileset.getVRAM()[0x2460]);
    }

    @Test
    void metaTilesAreWrittenOnlyWhenValid() {
        // 0x887D in bank 4 is ROM offset 0x1087D, where the two pointers into the same bank are.
        final MetaTileset metaTileset = new CyrenoMetaTileset(0x887D);
        assertEquals(16, metaTileset.getSizeOfMetaTile());
        final int[] metaTile = metaTileset.getMetaTile(0);
        // Each entry is a little-endian word: bytes 00 01 give tile 256, and byte 14 is the low
        // byte of tile 0x107.
        assertEquals(0x01, metaTile[1]);
        assertEquals(0x07, metaTile[14]);

        final int[] data = new int[]{-5};
        metaTileset.addChangeListener(c -> data[0] = c.getData(metaTileset));
        metaTile[14] = 0x20;
        final byte[] before = rom.toByteArray();
        edit(() -> metaTileset.setMetaTile(0, metaTile));
        edit(() -> metaTileset.setMetaTile(1, metaTile));
        // Meta tile 1 holds tiles below 256, so writing it changes nothing; only byte 14 of meta
        // tile 0 changes, to make tile 0x120.
        assertArrayEquals(new int[]{0x10900 + 14}, changedAddresses(before));
        // The second edit fired nothing, so the last reported data is meta tile 0.
        assertEquals(0, data[0]);
        assertArrayEquals(metaTile, metaTileset.getMetaTiles()[0]);
        UndoRedoManager.getInstance().undo(metaTileset);
        assertArrayEquals(before, rom.toByteArray());
    }
}
