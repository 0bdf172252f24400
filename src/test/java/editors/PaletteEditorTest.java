/*
 * Tests the palette editor dialog on the image from StandInRom.build(), through the dialog's own
 * methods and Edit menu items. load(), which TileEditorTest uses as well, puts the image back into
 * RomManager, parses a CyrenoDataModel only on the first call and clears the undo history. Each
 * test opens the editor on palette 0 and destroys it afterwards, and checks the results through
 * the model's Palette objects.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import changes.UndoRedoManager;

import common.Properties;

import cyreno.CyrenoDataModel;

import data.Palette;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rom.RomManager;

import standin.StandInRom;

/**
 * Palette editor jobs on the stand-in ROM through the dialog's own handlers (needs a display).
 */
class PaletteEditorTest {
	/**
	 * Built once and loaded again before each test, so the edits of one test do not carry into the
	 * next.
	 */
	static final byte[] IMAGE = StandInRom.build();
	static CyrenoDataModel model;

	/**
	 * Loads the stand-in ROM, parsed once, with an empty history.
	 */
	static void load() {
		RomManager.getInstance().load(IMAGE);
		// The model is parsed only on the first call; later calls put the same bytes back into the
		// ROM under it.
		if (model == null) {
			model = new CyrenoDataModel();
			model.parseData();
		}
		// Clearing the history makes Undo in a test revert only that test's own changes.
		UndoRedoManager.getInstance().clear();
	}

	@BeforeEach
	void open() {
		load();
		PaletteEditor.open(null, model.getPalettes(), 0, names(model.getPalettes().length), new Properties());
	}

	@AfterEach
	void destroy() {
		PaletteEditor.destroy();
	}

	/**
	 * Gives the labels "0", "1", … for count entries, which the editors need as names.
	 */
	static String[] names(int count) {
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = "" + i;
		}
		return names;
	}

	/**
	 * Clicks the item of the dialog's Edit menu labelled by TextProvider key {@code key}.
	 */
	static void click(JDialog dialog, String key) {
		// Searches the first menu of the dialog's bar and clicks every item whose text matches.
		for (Component item : dialog.getJMenuBar().getMenu(0).getMenuComponents()) {
			if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(TextProvider.get(key))) {
				((JMenuItem) item).doClick();
			}
		}
	}

	@Test
	void colourOfChosenPaletteSetAndUndone() {
		Palette[] palettes = model.getPalettes();
		int[] first = palettes[0].getColors();
		int[] before = palettes[12].getColors();
		PaletteEditor.editor.paletteSelection.setSelectedIndex(12);
		// Colours are kept to 6 bits: when before[3] is 63, (63 + 1) & 63 gives 0, which is still
		// a different and valid colour.
		PaletteEditor.editor.setColor(3, (before[3] + 1) & 63);
		assertEquals((before[3] + 1) & 63, palettes[12].getColors()[3]);
		// Only palette 12, the one chosen in the selection, changes; palette 0 stays as it was.
		assertArrayEquals(first, palettes[0].getColors());
		click(PaletteEditor.editor, "MenuUndo");
		assertArrayEquals(before, palettes[12].getColors());
		click(PaletteEditor.editor, "MenuRedo");
		assertEquals((before[3] + 1) & 63, palettes[12].getColors()[3]);
	}

	@Test
	void firstRowCopiedAndPastedAsSecondRow() {
		Palette palette = model.getPalettes()[0];
		// Colour 16, the first of row 1, is changed first so that the two rows differ and the
		// paste can be seen.
		PaletteEditor.editor.setColor(16, (palette.getColors()[0] + 1) & 63);
		int[] before = palette.getColors();
		click(PaletteEditor.editor, "CopyPalette0");
		click(PaletteEditor.editor, "PastePalette1");
		int[] after = palette.getColors();
		assertArrayEquals(Arrays.copyOfRange(before, 0, 16), Arrays.copyOfRange(after, 16, 32));
		assertArrayEquals(Arrays.copyOfRange(before, 0, 16), Arrays.copyOfRange(after, 0, 16));
		// One Undo reverts the paste alone, back to the state after the setColor edit.
		click(PaletteEditor.editor, "MenuUndo");
		assertArrayEquals(before, palette.getColors());
	}
}
