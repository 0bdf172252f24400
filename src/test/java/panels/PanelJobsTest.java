/*
 * Drives the meta tileset, name table and text editor dialogs through their Swing controls, then
 * checks the edited model data, the ROM bytes and undo. Before each test the image from
 * StandInRom.build() is loaded into the RomManager singleton and undo history is cleared. After
 * each test all three editors are destroyed. The data model is parsed only once and kept in a
 * static field, so every test shares one model while the ROM is reloaded each time. Helpers find
 * components by type, click buttons or Edit menu items by label, and send mouse presses aimed at
 * image pixels scaled by the panel's zoom.
 */
package panels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import changes.UndoRedoManager;

import common.Properties;

import cyreno.CyrenoDataModel;

import data.CompressedNameTable;
import data.MetaTileset;
import data.NameTable;
import data.Palette;
import data.TextData;
import data.Tiles;
import data.Tileset;

import editors.MetaTilesetEditor;
import editors.NameTableEditor;
import editors.TextEditor;
import editors.TextProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rom.RomManager;

import standin.StandInRom;

import transactions.TransactionManager;

/**
 * The meta tileset, name table and text editors' jobs on the stand-in ROM, through the dialogs'
 * controls and panels (needs a display).
 */
class PanelJobsTest {
	/**
	 * Built once for the class; load() hands this same array to RomManager before every test.
	 */
	static final byte[] IMAGE = StandInRom.build();
	static CyrenoDataModel model;

	@BeforeEach
	void load() {
		RomManager.getInstance().load(IMAGE);
		// Parsed on the first test only; later tests reuse the static model.
		if (model == null) {
			model = new CyrenoDataModel();
			model.parseData();
		}
		// Cleared so the MenuUndo clicks in a test can only reach that test's own steps.
		UndoRedoManager.getInstance().clear();
	}

	@AfterEach
	void destroy() {
		// All three are destroyed whichever one the test opened, so dialog() in a later test does
		// not find an old editor window.
		MetaTilesetEditor.destroy();
		NameTableEditor.destroy();
		TextEditor.destroy();
	}

	/** All components of a type inside a container, in order. */
	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			// Matched containers are searched too, so nested components of the same type follow
			// their parent, depth first.
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	static JDialog dialog(Class<?> type) {
		// Returns the first displayable window of the type; a disposed window can remain in
		// Window.getWindows() but is not displayable.
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isDisplayable())
				return (JDialog) w;
		// An AssertionError makes the test fail rather than error when the editor did not open.
		throw new AssertionError(type.getSimpleName() + " not open");
	}

	/** Clicks the button or Edit menu item with this label. */
	static void click(JDialog dialog, String label) {
		List<AbstractButton> buttons = all(dialog.getContentPane(), AbstractButton.class);
		// Buttons come from the content pane and from the popup of the menu bar's first menu.
		buttons.addAll(all(dialog.getJMenuBar().getMenu(0).getPopupMenu(), AbstractButton.class));
		// Every button whose text equals the label is clicked, not only the first one.
		for (AbstractButton b : buttons)
			if (b.getText().equals(label))
				b.doClick();
	}

	/** Presses the mouse on pixel x, y of a panel's image. */
	static void press(ScalablePanel panel, int x, int y, int clicks) {
		Insets in = panel.getInsets();
		float s = panel.getScale();
		// Aims at the centre of image pixel (x, y): with scale 2 and left inset 1, x = 8 gives 1 +
		// round(8.5 * 2) = 18. The press goes straight to the panel with button 1 held, and clicks
		// sets the click count.
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
				in.left + Math.round((x + .5f) * s), in.top + Math.round((y + .5f) * s), clicks, false, MouseEvent.BUTTON1));
	}

	@Test
	void metaTilesetEditorSetsFlipsPastesAndUndoes() {
		MetaTileset set = model.getMetaTileset();
		MetaTilesetEditor.open(null, set, model.getTilesets(), Arrays.copyOfRange(model.getPalettes(), 1, 4), new Properties());
		JDialog d = dialog(MetaTilesetEditor.class);
		MetaTilesetPanel metaTiles = all(d.getContentPane(), MetaTilesetPanel.class).get(0);
		MetaTilePanel metaTile = all(d.getContentPane(), MetaTilePanel.class).get(0);
		TilesetPanel tiles = all(d.getContentPane(), TilesetPanel.class).get(0);
		int i = 0, j = 1;
		// i is the first valid meta tile, and j is the next valid one whose contents differ from
		// i's, so pasting i onto j really changes j.
		while (!set.isValid(i))
			i++;
		for (j = i + 1; !set.isValid(j) || Arrays.equals(set.getMetaTile(i), set.getMetaTile(j)); j++)
			;
		int[] before = set.getMetaTile(i), other = set.getMetaTile(j);

		// Meta tiles sit 16 to a row, each 16 pixels wide and 32 high in the panel image: index 20
		// is pressed at (64, 32).
		press(metaTiles, i % 16 * 16, i / 16 * 32, 1);
		assertEquals(i, metaTiles.getSelectedMetaTileIndex());
		// sub-tile 3 (column 1, row 1): the tileset panel shows its 9-bit tile
		press(metaTile, 8, 8, 1);
		// Sub-tile 3 is bytes 6 and 7: byte 6 is the low 8 bits and bit 0 of byte 7 is bit 8, so
		// bytes 0x05 and 0x01 give tile 0x105.
		assertEquals((before[7] & 1) << 8 | before[6], tiles.getSelectedTile());
		// Either choice has bit 8 set and a low byte unlike before[6], so byte 6 is sure to
		// change. The tileset panel is 32 tiles of 8 pixels a row, so 0x105 is pressed at (40,
		// 64).
		int tile = before[6] == 0x05 ? 0x106 : 0x105;
		press(tiles, tile % 32 * 8, tile / 32 * 8, 1);
		click(d, TextProvider.get("FlipH"));
		click(d, TextProvider.get("Palette") + " 1");
		int[] edited = set.getMetaTile(i);
		assertEquals(tile & 0xFF, edited[6]);
		// Bits 0, 1 and 3 are cleared, then bit 0 is set for tile bit 8, the old H flip bit 1 is
		// toggled, and bit 3 is set for palette 1. For example, before[7] = 0x01 gives 0x0B.
		assertEquals((before[7] & ~0x0B) | 0x01 | (~before[7] & 0x02) | 0x08, edited[7]);
		assertArrayEquals(Arrays.copyOf(before, 6), Arrays.copyOf(edited, 6));

		click(d, TextProvider.get("CopyMetaTile"));
		press(metaTiles, j % 16 * 16, j / 16 * 32, 1);
		click(d, TextProvider.get("PasteMetaTile"));
		assertArrayEquals(edited, set.getMetaTile(j));
		// One undo reverts only the paste into j.
		click(d, TextProvider.get("MenuUndo"));
		assertArrayEquals(other, set.getMetaTile(j));
		// Three more undos restore i, so the tile choice, the flip and the palette change were
		// each recorded as one step.
		for (int k = 0; k < 3; k++)
			click(d, TextProvider.get("MenuUndo"));
		assertArrayEquals(before, set.getMetaTile(i));
	}

	@Test
	void nameTableEditorSetsAndFlipsATileAndUndoes() {
		NameTable[] tables = model.getNameTables();
		NameTableEditor.open(null, tables, model.getNameTableTilesets(), model.getNameTablePalettes(), new Properties());
		JDialog d = dialog(NameTableEditor.class);
		int k = 0;
		// Takes the first table whose entries carry their own flags byte and that is at least 2
		// cells wide, so entry 1 is row 0, column 1.
		while (tables[k].isFlagsFixed() || tables[k].getWidth() < 2)
			k++;
		// The first combo box selects the table by its index in tables.
		all(d.getContentPane(), JComboBox.class).get(0).setSelectedIndex(k);
		NameTablePanel cells = all(d.getContentPane(), NameTablePanel.class).get(0);
		TilesetPanel tiles = all(d.getContentPane(), TilesetPanel.class).get(0);
		int[] before = tables[k].getTile(1);

		// Pixel (8, 0) lies in cell column 1 of row 0, which is entry 1.
		press(cells, 8, 0, 1);
		assertEquals((before[1] & 1) << 8 | before[0], tiles.getSelectedTile());
		// the other half of the 512 tiles
		int tile = ((before[1] & 1) << 8 | before[0]) ^ 0x121;
		// XOR with 0x121 toggles tile bit 8 and bits 0 and 5. For example, tile 0x005 becomes
		// 0x124, pressed at (32, 72) in the 32-wide tileset panel.
		press(tiles, tile % 32 * 8, tile / 32 * 8, 1);
		click(d, TextProvider.get("FlipH"));
		click(d, TextProvider.get("FlipV"));
		// bit 0 is tile bit 8; the flips are bits 1 and 2
		int flags = before[1] & ~1 | tile >> 8;
		// Both flips toggle bits 1 and 2: with before[1] = 0x00 and tile 0x124, flags is 0x01 and
		// the stored byte 0x07.
		assertArrayEquals(new int[] { tile & 0xFF, flags ^ 0x06 }, tables[k].getTile(1));
		// Two undos drop the flips and a third restores the old tile, so each is its own step.
		click(d, TextProvider.get("MenuUndo"));
		click(d, TextProvider.get("MenuUndo"));
		assertArrayEquals(new int[] { tile & 0xFF, flags }, tables[k].getTile(1));
		click(d, TextProvider.get("MenuUndo"));
		assertArrayEquals(before, tables[k].getTile(1));
	}

	@Test
	void nameTableEditorPastesACompressedScreenInPlaceAndUndoes() {
		NameTable[] tables = model.getNameTables();
		NameTableEditor.open(null, tables, model.getNameTableTilesets(), model.getNameTablePalettes(), new Properties());
		JDialog d = dialog(NameTableEditor.class);
		JComboBox<?> selection = all(d.getContentPane(), JComboBox.class).get(0);
		int from = -1, to = -1;
		// from ends as the last table with isCompressed() true, and to as the last
		// CompressedNameTable with it false.
		for (int k = 0; k < tables.length; k++)
			if (tables[k] instanceof CompressedNameTable) {
				if (((CompressedNameTable) tables[k]).isCompressed())
					from = k;
				else
					to = k;
			}
		selection.setSelectedIndex(from);
		click(d, TextProvider.get("CopyNameTable"));
		selection.setSelectedIndex(to);
		// Taken before the paste for both the in-place check and the undo check.
		byte[] before = RomManager.getInstance().toByteArray();
		click(d, TextProvider.get("PasteNameTable"));

		// Called before the entries are compared; its return value is not used.
		tables[to].getVRAM();
		// 32 x 24 = 768 entries, a full screen.
		for (int i = 0; i < 32 * 24; i++)
			assertArrayEquals(tables[from].getTile(i), tables[to].getTile(i), "entry " + i);
		// written in place: every byte outside the table's data is kept
		byte[] after = RomManager.getInstance().toByteArray();
		int start = tables[to].getSource(), end = start + tables[to].getSize();
		// The target's range [start, start + size) is zeroed in both snapshots, so only bytes
		// outside it are compared.
		Arrays.fill(after, start, end, (byte) 0);
		byte[] outside = before.clone();
		Arrays.fill(outside, start, end, (byte) 0);
		assertArrayEquals(outside, after);
		// One undo brings back the whole image byte for byte.
		click(d, TextProvider.get("MenuUndo"));
		assertArrayEquals(before, RomManager.getInstance().toByteArray());
	}

	@Test
	void textEditorTypesPastesAndUndoes() {
		TextData text = model.getTextData();
		Tiles[] t = model.getTiles();
		// The font spans two tile blocks, 7 and 20, joined into one tileset.
		Tileset font = new Tileset(t[7]);
		font.addTiles(t[20]);
		TextEditor.open(null, text, font, model.getPalettes()[15], t[20], new Properties());
		JDialog d = dialog(TextEditor.class);
		TextPanel panel = all(d.getContentPane(), TextPanel.class).get(0);
		JComboBox<?> messages = all(d.getContentPane(), JComboBox.class).get(0);
		String before = text.getText();
		byte[] image = RomManager.getInstance().toByteArray();

		// straight to the panel's listener: dispatchEvent would send a key to whatever has the focus
		panel.getKeyListeners()[0].keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'q'));
		// A typed lower-case q is stored as upper case and replaces the first character rather
		// than being inserted.
		assertEquals("Q" + before.substring(1), text.getText());
		// The first ROM offset the keystroke changed, the stored byte of that character.
		int first = Arrays.mismatch(image, RomManager.getInstance().toByteArray());
		// The message selector's current item shows the edited text.
		assertTrue(messages.getSelectedItem().toString().startsWith("Q"));
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("a!"), null);
		click(d, TextProvider.get("Paste"));
		// The clipboard's "a!" goes in as "A!" right after the Q.
		assertTrue(text.getText().startsWith("QA!"), text.getText());
		// The paste and the keystroke are undone as separate steps.
		click(d, TextProvider.get("MenuUndo"));
		assertEquals("Q" + before.substring(1), text.getText());
		click(d, TextProvider.get("MenuUndo"));
		assertEquals(before, text.getText());
		assertTrue(messages.getSelectedItem().toString().startsWith(before.substring(0, 1)));
		// the code just below 'A' is no punctuation mark
		RomManager.getInstance().writeByte(first, '@');
		assertEquals("@" + before.substring(1), text.getText());
	}

	/** The pixels a panel paints. */
	static int[] pixels(Component c) {
		// Uses the component's current size, so the panel must already be laid out with a non-zero
		// width and height.
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		c.paint(g);
		g.dispose();
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void metaTilesetEditorShowsTheChosenFlagOverTheTileset() {
		MetaTileset set = model.getMetaTileset();
		MetaTilesetEditor.open(null, set, model.getTilesets(), Arrays.copyOfRange(model.getPalettes(), 1, 4), new Properties());
		JDialog d = dialog(MetaTilesetEditor.class);
		TilesetPanel tiles = all(d.getContentPane(), TilesetPanel.class).get(0);
		JComboBox<?> flags = null;
		for (JComboBox<?> box : all(d.getContentPane(), JComboBox.class))
			if (TextProvider.get("Attribute0").equals(box.getItemAt(0)))
				flags = box;
		int i = 0;
		while (!set.isValid(i))
			i++;
		press(all(d.getContentPane(), MetaTilesetPanel.class).get(0), i % 16 * 16, i / 16 * 32, 1);
		// The first item of the second menu is clicked before flags are chosen; after that, flag 5
		// must paint the tileset differently from flag 0.
		d.getJMenuBar().getMenu(1).getItem(0).doClick();
		flags.setSelectedIndex(0);
		int[] none = pixels(tiles);
		flags.setSelectedIndex(5);
		assertFalse(Arrays.equals(none, pixels(tiles)));
	}

	@Test
	void nameTableEditorWithOneTilesetChoosesTablesAndReopensWithFewerPalettes() {
		NameTable[] tables = model.getNameTables();
		Tileset[] one = Arrays.copyOf(model.getNameTableTilesets(), 1);
		Palette[] palettes = model.getNameTablePalettes();
		NameTableEditor.open(null, tables, one, palettes, new Properties());
		List<JComboBox> boxes = all(dialog(NameTableEditor.class).getContentPane(), JComboBox.class);
		// With a single tileset, the table selector (box 0) must still be shown.
		assertTrue(boxes.get(0).isVisible());
		// Box 2 is the palette selector here; the last palette is chosen before the editor is
		// reopened with only the first palette.
		boxes.get(2).setSelectedIndex(palettes.length - 1);
		// Opened again while still open; the boxes found before are checked, so the reopened
		// editor keeps the same combo boxes and resets box 2 to index 0.
		NameTableEditor.open(null, tables, one, Arrays.copyOf(palettes, 1), new Properties());
		assertEquals(0, boxes.get(2).getSelectedIndex());
		// a palette the reopened editor lacks is not taken
		boxes.get(2).setSelectedIndex(palettes.length - 1);
		// Choosing table 1 after the refused palette must run without error.
		boxes.get(0).setSelectedIndex(1);
	}

	@Test
	void fixedFlagsTableTakesTilesOneByteAnEntry() {
		for (NameTable table : model.getNameTables())
			if (table.isFlagsFixed() && !(table instanceof CompressedNameTable) && table.getWidth() > 1) {
				int[][] values = new int[table.getHeight()][table.getWidth()];
				for (int k = 0; k < table.getWidth() * table.getHeight(); k++)
					values[k / table.getWidth()][k % table.getWidth()] = table.getTile(k)[0] ^ 0x5A;
				TransactionManager.getInstance().runTransaction(() -> table.setTiles(values));
				for (int k = 0; k < table.getWidth() * table.getHeight(); k++)
					assertEquals(values[k / table.getWidth()][k % table.getWidth()], table.getTile(k)[0]);
				// Only the first matching table is tested.
				return;
			}
		throw new AssertionError("no table with fixed flags");
	}

	@Test
	void compressedNameTableFlipsBits1And2() {
		for (NameTable table : model.getNameTables())
			if (table instanceof CompressedNameTable) {
				// The clone keeps the old VRAM apart from the array read after the flips.
				int[] before = table.getVRAM().clone(), after;
				TransactionManager.getInstance().runTransaction(() -> table.flipH(0));
				TransactionManager.getInstance().runTransaction(() -> table.flipV(1));
				after = table.getVRAM();
				// Entries start at VRAM 0x3800 as a tile byte and then a flags byte, so entry 0's
				// flags are at 0x3801 and entry 1's at 0x3803. flipH toggles bit 1 (0x02) and
				// flipV toggles bit 2 (0x04).
				assertEquals(before[0x3801] ^ 0x02, after[0x3801]);
				assertEquals(before[0x3803] ^ 0x04, after[0x3803]);
				return;
			}
		throw new AssertionError("no compressed name table");
	}
}
