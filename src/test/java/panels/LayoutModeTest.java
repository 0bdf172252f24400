package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import changes.UndoRedoManager;

import cyreno.CyrenoDataModel;
import cyreno.CyrenoEditorModel;
import cyreno.data.Room;
import cyreno.data.TunnelBlock;
import cyreno.panels.RoomPanel;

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

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rom.RomManager;

import standin.StandInRom;

/**
 * The main window's layout mode on the stand-in ROM: paint, Alt+click sampling, tunnel drops
 * (needs a display).
 */
class LayoutModeTest {
	JFrame frame = new JFrame();
	JToolBar toolBar = new JToolBar();

	@AfterEach
	void close() {
		((AbstractButton) toolBar.getComponent(0)).doClick();
		frame.dispose();
		GameEditorModelManager.setGameEditorModel(null);
	}

	@Test
	void paintSampleAndDropTunnelBlock() throws Exception {
		RomManager rom = RomManager.getInstance();
		rom.load(StandInRom.build());
		UndoRedoManager.getInstance().clear();
		frame.setLayout(new BorderLayout());
		CyrenoEditorModel model = (CyrenoEditorModel) GameEditorModels.create(1461220908L, frame);
		GameEditorModelManager.setGameEditorModel(model);
		model.installToolBarButtons(toolBar);
		model.createDataModel();
		CyrenoDataModel data = (CyrenoDataModel) model.getDataModel();
		data.parseData();
		model.updateUIcomponents();
		((AbstractButton) toolBar.getComponent(1)).doClick();
		MetaTilesetPanel metaTiles = PanelJobsTest.all(frame.getContentPane(), MetaTilesetPanel.class).get(0);
		Room[][] rooms = data.getRooms();
		RoomPanel roomPanel = null, tunnelPanel = null;
		Room room = null, tunnel = null;
		for (int i = 0; i < rooms.length; i++)
			for (int j = 0; j < rooms[i].length; j++)
				if (rooms[i][j].isValid()) {
					RoomPanel p = (RoomPanel) PanelJobsTest.all(frame.getContentPane(), RoomPanel.class).get(0).getParent().getComponent(i * rooms[i].length + j);
					if (rooms[i][j].isTunnel() && tunnel == null) {
						tunnel = rooms[i][j];
						tunnelPanel = p;
					} else if (!rooms[i][j].isTunnel() && room == null) {
						room = rooms[i][j];
						roomPanel = p;
					}
				}

		// pick a meta tile the panel's first tileset shows, other than the room's meta tile 18
		int old = room.getMetaTiles()[18], m = 0;
		while (m == old || !data.getMetaTileset().isUsable(m, new Tileset(data.getTiles()[33])))
			m++;
		PanelJobsTest.press(metaTiles, m % 16 * 16, m / 16 * 32, 1);
		assertEquals(m, metaTiles.getSelectedMetaTileIndex());
		// no free bank: the user agreed to expand the ROM
		rom.expand(2 * rom.getRomLength());
		roomPanel.dispatchEvent(new MouseEvent(roomPanel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 2 * 16 + 3,
				32 + 3, 1, false, MouseEvent.BUTTON1));
		assertFalse(CyrenoDataModel.isRoomsCompressed());
		assertEquals(m, room.getMetaTiles()[18]);
		assertEquals(m, rom.readByte(CyrenoDataModel.getRoomsBank() * 0x4000 + (room.getSource() & 0x3FFF) + 1 + 18));
		UndoRedoManager.getInstance().undo();
		assertTrue(CyrenoDataModel.isRoomsCompressed());
		assertEquals(old, room.getMetaTiles()[18]);

		// Alt+click on meta tile 5 of the room selects it in the Room tab
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(roomPanel, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON1_DOWN_MASK | InputEvent.ALT_DOWN_MASK, 5 * 16 + 3, 3, 1, false, MouseEvent.BUTTON1));
		EventQueue.invokeAndWait(() -> { });
		assertEquals(room.getMetaTiles()[5], metaTiles.getSelectedMetaTileIndex());

		// a tunnel block dropped on the second column's top block
		int pointer = 0x10000 | (tunnel.getSource() & 0x3FFF) + 2, address = 0;
		for (TunnelBlock b : data.getTunnelBlocks())
			if (b.getAddress() != rom.readWord(0x10000 | rom.readWord(pointer) & 0x3FFF))
				address = b.getAddress();
		Transferable block = new StringSelection("Tunnel " + Integer.toHexString(address));
		DropTarget target = tunnelPanel.getDropTarget();
		Point at = new Point(64 + 20, 20);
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
		pointer = 0x10000 | (tunnel.getSource() & 0x3FFF) + 2;
		assertEquals(address, rom.readWord(0x10000 | rom.readWord(pointer) & 0x3FFF));
	}
}
