/*
 * Builds the main window's layout mode without CyrenoEd: a bare JFrame and toolbar, an editor
 * model from GameEditorModels.create set as the current model, parsed data, and a click on toolbar
 * button 1. It then finds the meta-tile panel and the panels of the first valid ordinary room and
 * first tunnel room in the grid. Tests pick meta tiles by pressing the meta-tile panel, paint and
 * Alt+click rooms with mouse events, and drop tunnel blocks through a panel's DropTarget, then
 * check the rooms, ROM bytes and undo. close clicks toolbar button 0, disposes the frame and
 * clears the current model.
 */
package panels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import changes.UndoRedoManager;

import cyreno.CyrenoDataModel;
import cyreno.CyrenoEditorModel;
import cyreno.data.Room;
import cyreno.data.TunnelBlock;
import cyreno.panels.RoomPanel;
import cyreno.widgets.TunnelBlockList;

import data.Palette;
import data.Tileset;

import editor.GameEditorModels;

import editormodels.GameEditorModelManager;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rom.RomManager;

import standin.StandInRom;

import transactions.TransactionManager;

/**
 * The main window's layout mode on the stand-in ROM: paint, Alt+click sampling, tunnel drops
 * (needs a display).
 */
class LayoutModeTest {
	JFrame frame = new JFrame();
	JToolBar toolBar = new JToolBar();
	RomManager rom = RomManager.getInstance();
	CyrenoEditorModel model;
	CyrenoDataModel data;
	MetaTilesetPanel metaTiles;
	RoomPanel roomPanel, tunnelPanel;
	Room room, tunnel;

	@AfterEach
	void close() {
		((AbstractButton) toolBar.getComponent(0)).doClick();
		frame.dispose();
		GameEditorModelManager.setGameEditorModel(null);
	}

	/** Opens the stand-in ROM in the frame in layout mode, and finds the first room and tunnel room. */
	void open() throws Exception {
		rom.load(StandInRom.build());
		UndoRedoManager.getInstance().clear();
		frame.setLayout(new BorderLayout());
		model = (CyrenoEditorModel) GameEditorModels.create(1461220908L, frame);
		GameEditorModelManager.setGameEditorModel(model);
		model.installToolBarButtons(toolBar);
		model.createDataModel();
		data = (CyrenoDataModel) model.getDataModel();
		data.parseData();
		// Builds the panels, which must exist before the layout button is clicked and the panels
		// are searched.
		model.updateUIcomponents();
		((AbstractButton) toolBar.getComponent(1)).doClick();
		metaTiles = PanelJobsTest.all(frame.getContentPane(), MetaTilesetPanel.class).get(0);
		findPanels();
	}

	/**
	 * The parent of the first RoomPanel holds one component per grid cell in row order, 8 per row:
	 * room (1, 2) is component 10.
	 */
	RoomPanel panel(int i, int j) {
		return (RoomPanel) PanelJobsTest.all(frame.getContentPane(), RoomPanel.class).get(0).getParent().getComponent(i * 8 + j);
	}

	void findPanels() {
		Room[][] rooms = data.getRooms();
		// Reset so that after a second update the panels found are the new ones.
		room = tunnel = null;
		for (int i = 0; i < rooms.length; i++)
			for (int j = 0; j < rooms[i].length; j++)
				if (rooms[i][j].isValid()) {
					RoomPanel p = panel(i, j);
					if (rooms[i][j].isTunnel() && tunnel == null) {
						tunnel = rooms[i][j];
						tunnelPanel = p;
					} else if (!rooms[i][j].isTunnel() && room == null) {
						room = rooms[i][j];
						roomPanel = p;
					}
				}
	}

	/** A meta tile the panel's first tileset shows, other than the room's meta tile 18. */
	int otherMetaTile() {
		// Counts up from 0 and skips the room's current meta tile 18 and any tile the tileset
		// built from tiles[33] cannot use.
		int old = room.getMetaTiles()[18], m = 0;
		while (m == old || !data.getMetaTileset().isUsable(m, new Tileset(data.getTiles()[33])))
			m++;
		return m;
	}

	/**
	 * Posting to the system queue sends the press through normal dispatch, modifiers included;
	 * invokeAndWait then waits until it has been handled.
	 */
	void press(RoomPanel panel, int x, int y, int modifiers) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON1_DOWN_MASK | modifiers, x, y, 1, false, MouseEvent.BUTTON1));
		EventQueue.invokeAndWait(() -> { });
	}

	@Test
	void paintSampleAndDropTunnelBlock() throws Exception {
		open();
		int old = room.getMetaTiles()[18], m = otherMetaTile();
		// Meta tile m sits in column m % 16 and row m / 16 at 16 × 32 pixels, so m = 20 is pressed
		// at (64, 32).
		PanelJobsTest.press(metaTiles, m % 16 * 16, m / 16 * 32, 1);
		assertEquals(m, metaTiles.getSelectedMetaTileIndex());
		// no free bank: the user agreed to expand the ROM
		rom.expand(2 * rom.getRomLength());
		// (35, 35) is column 35 / 16 = 2 and row 35 / 32 = 1, which is meta tile 1 × 16 + 2 = 18.
		roomPanel.dispatchEvent(new MouseEvent(roomPanel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 2 * 16 + 3,
				32 + 3, 1, false, MouseEvent.BUTTON1));
		assertFalse(CyrenoDataModel.isRoomsCompressed());
		assertEquals(m, room.getMetaTiles()[18]);
		// Stored uncompressed, meta tile 18 of the room is the byte 1 + 18 past the room's offset
		// within the rooms bank.
		assertEquals(m, rom.readByte(CyrenoDataModel.getRoomsBank() * 0x4000 + (room.getSource() & 0x3FFF) + 1 + 18));
		// Undo brings back both the old tile and the compressed storage.
		UndoRedoManager.getInstance().undo();
		assertTrue(CyrenoDataModel.isRoomsCompressed());
		assertEquals(old, room.getMetaTiles()[18]);

		// Alt+click on meta tile 5 of the room selects it in the Room tab
		press(roomPanel, 5 * 16 + 3, 3, InputEvent.ALT_DOWN_MASK);
		assertEquals(room.getMetaTiles()[5], metaTiles.getSelectedMetaTileIndex());

		// a tunnel block dropped on the second column's top block
		int pointer = 0x10000 | (tunnel.getSource() & 0x3FFF) + 2, address = 0;
		// Keeps the last tunnel block whose address differs from the current one, so the drop
		// makes a visible change.
		for (TunnelBlock b : data.getTunnelBlocks())
			if (b.getAddress() != rom.readWord(0x10000 | rom.readWord(pointer) & 0x3FFF))
				address = b.getAddress();
		// The dragged data is the text "Tunnel " followed by the block's hex address.
		Transferable block = new StringSelection("Tunnel " + Integer.toHexString(address));
		DropTarget target = tunnelPanel.getDropTarget();
		Point at = new Point(64 + 20, 20);
		// The overrides hand the events the data directly, since no real drag session supplies it
		// through the drop target context.
		target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), at, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return block;
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return block.isDataFlavorSupported(flavor);
			}

			@Override
			public DataFlavor[] getCurrentDataFlavors() {
				return block.getTransferDataFlavors();
			}
		});
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), at, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return block;
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return block.isDataFlavorSupported(flavor);
			}

			@Override
			public DataFlavor[] getCurrentDataFlavors() {
				return block.getTransferDataFlavors();
			}
		});
		// Read again after the drop so the check follows the pointer as stored now.
		pointer = 0x10000 | (tunnel.getSource() & 0x3FFF) + 2;
		assertEquals(address, rom.readWord(0x10000 | rom.readWord(pointer) & 0x3FFF));

		// a change of the second row of the list's palette draws the blocks again
		JList<?> blocks = (JList<?>) PanelJobsTest.all(frame.getContentPane(), TunnelBlockList.class).get(0).getViewport().getView();
		Object drawn = blocks.getModel().getElementAt(0);
		Palette palette = data.getPalettes()[0];
		// Row 1 is colours 16–31; XOR with 0x3F keeps colour 1 within 6 bits and always changes
		// it.
		int[] row = Arrays.copyOfRange(palette.getColors(), 16, 32);
		row[1] ^= 0x3F;
		TransactionManager.getInstance().runTransaction(() -> palette.setRow(1, row));
		// After the transaction the list holds a new element for block 0 instead of the old
		// drawing.
		assertNotSame(drawn, blocks.getModel().getElementAt(0));
	}

	@Test
	void panelsOfASecondUpdatePaintSampleAndClearTheOtherRooms() throws Exception {
		open();
		RoomPanel old = roomPanel;
		((JTabbedPane) metaTiles.getParent().getParent().getParent()).setSelectedIndex(1);
		// The meta tile is chosen before the rebuild below, to show that the choice survives it.
		int m = otherMetaTile();
		PanelJobsTest.press(metaTiles, m % 16 * 16, m / 16 * 32, 1);
		rom.expand(2 * rom.getRomLength());
		// A second update replaces the room panels; findPanels then points at the new ones.
		model.updateUIcomponents();
		findPanels();
		assertNotSame(old, roomPanel);
		// The old panel gets a size so that its pixels can be captured and compared after the
		// paint.
		old.setSize(256, 192);
		int[] shown = PanelJobsTest.pixels(old);

		// the meta tile chosen before paints
		press(roomPanel, 2 * 16 + 3, 32 + 3, 0);
		assertEquals(m, room.getMetaTiles()[18]);
		// the replaced panel no longer draws the room
		assertArrayEquals(shown, PanelJobsTest.pixels(old));
		// pressing a room cleared the meta tile of the others: another room is not painted
		Room[][] rooms = data.getRooms();
		for (int i = 0; i < rooms.length; i++)
			for (int j = 0; j < rooms[i].length; j++)
				if (rooms[i][j].isValid() && !rooms[i][j].isTunnel() && rooms[i][j] != room && rooms[i][j].getMetaTiles()[18] != m) {
					int before = rooms[i][j].getMetaTiles()[18];
					press(panel(i, j), 2 * 16 + 3, 32 + 3, 0);
					assertEquals(before, rooms[i][j].getMetaTiles()[18]);
					// Alt+click samples a meta tile of the first row other than m
					int t = 0;
					// The first tile of row 0 that is not m, so the sampled index is not the one
					// already chosen.
					while (room.getMetaTiles()[t] == m)
						t++;
					press(roomPanel, t * 16 + 3, 3, InputEvent.ALT_DOWN_MASK);
					assertEquals(room.getMetaTiles()[t], metaTiles.getSelectedMetaTileIndex());
					return;
				}
		throw new AssertionError("one room only");
	}

	@Test
	void panelLaidOutAtTwiceTheImageSizeEditsUnderTheCursor() throws Exception {
		open();
		int m = otherMetaTile();
		PanelJobsTest.press(metaTiles, m % 16 * 16, m / 16 * 32, 1);
		rom.expand(2 * rom.getRomLength());
		// Twice 256 × 192, so pressing (70, 70) maps to (35, 35), meta tile 18.
		roomPanel.setSize(512, 384);
		press(roomPanel, 2 * (2 * 16 + 3), 2 * (32 + 3), 0);
		assertEquals(m, room.getMetaTiles()[18]);
		// a meta tile of the first row that differs from m and from the one at twice its x
		int[] tiles = room.getMetaTiles();
		int t = 1;
		// tiles[t] must also differ from tiles[2t], or an unscaled read of x = 2 × (16t + 3) would
		// pick the same tile; for t = 3 the press at x = 102 maps back to column 3, not 6.
		while (tiles[t] == m || tiles[t] == tiles[2 * t])
			t++;
		press(roomPanel, 2 * (t * 16 + 3), 2 * 3, InputEvent.ALT_DOWN_MASK);
		assertEquals(tiles[t], metaTiles.getSelectedMetaTileIndex());
	}
}
