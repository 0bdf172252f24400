package cyreno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import changes.UndoRedoManager;

import cyreno.data.Room;
import cyreno.panels.RoomPanel;

import editor.GameEditorModels;

import editormodels.GameEditorModelManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rom.RomManager;

import standin.StandInRom;

/**
 * The main window's entity mode on the stand-in ROM: dragging entities, setting the start room, TAB
 * (needs a display).
 */
class EntityModeTest {
	static final int B1 = InputEvent.BUTTON1_DOWN_MASK;
	JFrame frame = new JFrame();
	JToolBar toolBar = new JToolBar();
	RomManager rom = RomManager.getInstance();
	UndoRedoManager history = UndoRedoManager.getInstance();
	Room[][] rooms;

	@AfterEach
	void close() {
		button(0).doClick();
		focus(null);
		frame.dispose();
		GameEditorModelManager.setGameEditorModel(null);
	}

	/** marks the window focused without the window system, whose focus would stay with later tests' windows */
	static void focus(Window w) {
		new DefaultKeyboardFocusManager() {
			{
				setGlobalFocusedWindow(w);
			}
		};
	}

	AbstractButton button(int i) {
		return (AbstractButton) toolBar.getComponent(i);
	}

	/** opens the stand-in ROM as CyrenoEd does and returns the panel of room (i, j) */
	RoomPanel open(int i, int j) {
		rom.load(StandInRom.build());
		history.clear();
		CyrenoEditorModel model = (CyrenoEditorModel) GameEditorModels.create(1461220908L, frame);
		GameEditorModelManager.setGameEditorModel(model);
		model.installToolBarButtons(toolBar);
		model.createDataModel();
		((CyrenoDataModel) model.getDataModel()).parseData();
		model.updateUIcomponents();
		button(0).doClick();
		rooms = ((CyrenoDataModel) model.getDataModel()).getRooms();
		JScrollPane s = (JScrollPane) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
		return (RoomPanel) ((Container) s.getViewport().getView()).getComponent(i * rooms[i].length + j);
	}

	static void mouse(RoomPanel p, int id, int modifiers, int x, int y, int clicks) {
		p.dispatchEvent(new MouseEvent(p, id, 0, modifiers, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	/** entity 1 of room (1, 3) starts at (64, 80); its sprites cover (72, 88) */
	void drag(RoomPanel p, int x, int y, int modifiers, int... to) {
		mouse(p, MouseEvent.MOUSE_PRESSED, B1 | modifiers, x, y, 1);
		for (int k = 0; k < to.length; k += 2)
			mouse(p, MouseEvent.MOUSE_DRAGGED, B1 | modifiers, x + to[k], y + to[k + 1], 0);
		mouse(p, MouseEvent.MOUSE_RELEASED, modifiers, x + to[to.length - 2], y + to[to.length - 1], 1);
	}

	void assertPosition(int x, int y) {
		int[] data = rooms[1][3].getEntityData(1);
		assertArrayEquals(new int[] { x, y }, new int[] { data[3], data[5] });
	}

	void tab() throws Exception {
		EventQueue.invokeAndWait(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB,
				KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	void dragSnapLockAndUndo() {
		RoomPanel p = open(1, 3);
		assertPosition(64, 80);
		drag(p, 72, 88, 0, 13, 7);
		assertPosition(77, 87);
		drag(p, 85, 95, InputEvent.CTRL_DOWN_MASK, 10, 10);
		assertPosition(80, 96);
		// Shift: the larger distance from the press point picks the free axis
		drag(p, 88, 104, InputEvent.SHIFT_DOWN_MASK, 20, 5, 3, 20);
		assertPosition(80, 116);
		history.undo();
		assertPosition(100, 96);
		history.redo();
		assertPosition(80, 116);
		// a drag from where no entity is moves none
		drag(p, 8, 180, 0, 30, 0);
		assertPosition(80, 116);
	}

	@Test
	void startRoomAndTab() throws Exception {
		RoomPanel p = open(1, 3);
		mouse(p, MouseEvent.MOUSE_PRESSED, B1 | InputEvent.SHIFT_DOWN_MASK, 200, 40, 2);
		assertEquals(3, rom.readByte(0x0de5));
		// the old start room (1, 2) is told, so that it drops the player
		assertTrue(history.canUndo(rooms[1][2]));
		assertEquals(1, rom.readByte(0x0ded));
		assertEquals(200, rooms[1][3].getEntityData(0)[3]);
		assertEquals(40, rooms[1][3].getEntityData(0)[5]);
		// in the start room, a new position alone must still tell the room's panel
		history.clear();
		mouse(p, MouseEvent.MOUSE_PRESSED, B1 | InputEvent.SHIFT_DOWN_MASK, 30, 50, 2);
		assertTrue(history.canUndo(rooms[1][3]));
		history.undo();
		assertEquals(200, rooms[1][3].getEntityData(0)[3]);

		// TAB to layout mode and back: the drag moves the entity again
		focus(frame);
		tab();
		assertTrue(button(1).isSelected());
		assertEquals(RoomPanel.MODE_LAYOUT_EDITING, p.getMode());
		tab();
		assertTrue(button(0).isSelected());
		drag(p, 72, 88, 0, 13, 7);
		assertPosition(77, 87);
	}
}
