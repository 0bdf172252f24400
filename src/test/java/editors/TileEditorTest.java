/*
 * Tests the tile editor dialog on the same ROM and model as PaletteEditorTest, loaded again before
 * each test through its load(). Each test opens the editor on tile block 0 with the arrangement
 * {{0}} and destroys it afterwards. paint compares the whole ROM before and after one pixel is
 * painted, which shows the bytes and bits each tile format writes and that a compressed block is
 * not written at all.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import changes.UndoRedoManager;

import common.Properties;

import data.CompressedTiles;
import data.Tiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rom.RomManager;

/**
 * Tile editor jobs on the stand-in ROM through the dialog's own handlers (needs a display).
 */
class TileEditorTest {
	private Tiles[] tiles;

	@BeforeEach
	void open() {
		PaletteEditorTest.load();
		tiles = PaletteEditorTest.model.getTiles();
		TileEditor.open(null, tiles, PaletteEditorTest.model.getPalettes(), 0, new int[][] { { 0 } },
				PaletteEditorTest.names(tiles.length), PaletteEditorTest.names(PaletteEditorTest.model.getPalettes().length), new Properties());
	}

	@AfterEach
	void destroy() {
		TileEditor.destroy();
	}

	/**
	 * Selects block {@code index}, paints pixel x, y of its tile 0 and returns the ROM offsets
	 * changed, each with the bits that changed.
	 */
	private List<int[]> paint(int index, int x, int y, int colour) {
		// Each changed offset is returned as {offset, before XOR after}; a pixel at x = 2 whose
		// bit changes gives the mask 0x80 >> 2 = 0x20.
		byte[] before = RomManager.getInstance().toByteArray();
		TileEditor.editor.tileSelection.setSelectedIndex(index);
		TileEditor.editor.setColour(colour);
		TileEditor.editor.paintPixel(0, 0, x, y);
		byte[] after = RomManager.getInstance().toByteArray();
		List<int[]> changed = new ArrayList<>();
		for (int i = 0; i < after.length; i++) {
			if (after[i] != before[i]) {
				changed.add(new int[] { i, (after[i] ^ before[i]) & 0xFF });
			}
		}
		return changed;
	}

	@Test
	void pixelPaintedIn4bppAnd1bppBlocks() {
		// block 1: 4 bpp, one ROM byte a plane; colour 5 = planes 0 and 2
		int old = tiles[1].getPixel(0, 2, 3);
		// XOR with 5 flips plane bits 0 and 2 of the pixel, so two bytes change, each in bit 0x80
		// >> 2 = 0x20.
		List<int[]> changed = paint(1, 2, 3, old ^ 5);
		assertEquals(old ^ 5, tiles[1].getPixel(0, 2, 3));
		assertEquals(2, changed.size());
		for (int[] c : changed) {
			assertEquals(0x20, c[1]);
		}
		// Undo restores block 1 before block 38 is painted.
		undo();
		assertEquals(old, tiles[1].getPixel(0, 2, 3));
		// block 38: 1 bpp, one ROM byte a row, colours 0 and 1
		old = tiles[38].getPixel(0, 6, 1);
		// 1 - old swaps colour 0 and 1, so one row byte changes in bit 0x80 >> 6 = 0x02.
		changed = paint(38, 6, 1, 1 - old);
		assertEquals(1 - old, tiles[38].getPixel(0, 6, 1));
		assertEquals(1, changed.size());
		assertEquals(0x02, changed.get(0)[1]);
	}

	private static void undo() {
		PaletteEditorTest.click(TileEditor.editor, "MenuUndo");
	}

	@Test
	void tilePastedAndCompressedBlockLeftAlone() {
		TileEditor.editor.tileSelection.setSelectedIndex(1);
		// The two tiles must differ, or pasting tile 0 over tile 1 would change nothing that could
		// be seen.
		int[] first = tiles[1].copyTile(0);
		int[] second = tiles[1].copyTile(1);
		assertFalse(Arrays.equals(first, second));
		PaletteEditorTest.click(TileEditor.editor, "CopyTile");
		// Shows tile 1, so the paste goes to it rather than to tile 0 that was copied.
		TileEditor.editor.showTile(1);
		PaletteEditorTest.click(TileEditor.editor, "PasteTile");
		assertArrayEquals(first, tiles[1].copyTile(1));
		undo();
		assertArrayEquals(second, tiles[1].copyTile(1));

		int index = 0;
		// Looks for the first block that is a CompressedTiles and reports being compressed.
		while (!(tiles[index] instanceof CompressedTiles && ((CompressedTiles) tiles[index]).isCompressed())) {
			index++;
		}
		int old = tiles[index].getPixel(0, 0, 0);
		// Painting it changes no ROM byte or pixel and puts no entry in the undo history for that
		// block.
		assertTrue(paint(index, 0, 0, old ^ 1).isEmpty());
		assertEquals(old, tiles[index].getPixel(0, 0, 0));
		assertFalse(UndoRedoManager.getInstance().canUndo(tiles[index]));
	}
}
