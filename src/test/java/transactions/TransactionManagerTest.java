package transactions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import changes.UndoRedoManager;

import data.NameTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rom.RomManager;

/**
 * Transactions, undo and redo through NameTable edits on a small image, and the ROM's bank access.
 */
class TransactionManagerTest {

	private static final RomManager ROM = RomManager.getInstance();

	private static final TransactionManager TM = TransactionManager.getInstance();

	private static final UndoRedoManager URM = UndoRedoManager.getInstance();

	private NameTable a;

	private NameTable b;

	/** data each listener of a received, one entry per notification */
	private final List<Integer> fired = new ArrayList<Integer>();

	@BeforeEach
	void setUp() {
		// Two 4x2 tables of tile+flags entries: pointers at 0x100 / 0x110, rows (B) and bytes per row (C) after them.
		byte[] image = new byte[0x8000];
		for (int t : new int[] {0x100, 0x110}) {
			image[t] = 0x00;
			image[t + 1] = (byte) (0x10 + (t - 0x100) / 0x10);
			image[t + 2] = 2;
			image[t + 3] = 8;
		}
		ROM.load(image);
		TM.runTransaction(() -> { });	// closes a transaction a previous test left open
		URM.clear();
		a = new NameTable(0x100, 0, 0x102, 0x103, 0, 0, -1);
		b = new NameTable(0x110, 0, 0x112, 0x113, 0, 0, -1);
		a.addChangeListener(change -> fired.add(change.getData(a)));
	}

	@Test
	void runTransactionIsOneUndoableStep() {
		TM.runTransaction(() -> {
			a.setTile(3, 0x42);
			a.setTile(1, 0x17);
		});
		assertEquals(0x42, ROM.readByte(0x1006));
		assertEquals(0x17, ROM.readByte(0x1002));
		assertEquals(List.of(1), fired);	// once, with the data registered last
		assertTrue(URM.canUndo(a));
		assertFalse(URM.canRedo(a));

		URM.undo(a);
		assertEquals(0, ROM.readByte(0x1006));
		assertEquals(0, ROM.readByte(0x1002));
		assertEquals(List.of(1, 1), fired);
		assertFalse(URM.canUndo(a));
		assertTrue(URM.canRedo(a));
		URM.undo(a);	// nothing left: does nothing
		assertEquals(2, fired.size());

		URM.redo(a);
		assertEquals(0x42, ROM.readByte(0x1006));
		assertEquals(0x17, ROM.readByte(0x1002));
		assertEquals(3, fired.size());
		assertFalse(URM.canRedo(a));

		// a new commit forgets what could be redone
		URM.undo(a);
		TM.runTransaction(() -> b.setTile(0, 9));
		assertFalse(URM.canRedo(a));
		assertFalse(URM.canRedo());
	}

	@Test
	void dragCommitsOneStepPerMoveAndWritesOutsideAreNotRecorded() {
		ROM.writeByte(0x1000, 0x33);	// no transaction open: not recorded
		assertFalse(URM.canUndo());

		// RoomPanel's entity drag: one start and registration, then write + commit per move
		TM.startTransaction();
		TM.addTransactionObject(a, 5);
		TM.commit();	// a press without a move records nothing and tells nobody
		assertFalse(URM.canUndo());
		assertTrue(fired.isEmpty());
		for (int x = 1; x <= 3; x++) {
			ROM.writeByte(0x1000, x);
			TM.commit();
		}
		assertEquals(List.of(5, 5, 5), fired);
		URM.undo(a);	// undo while the drag is open: its writes are not recorded
		TM.commit();
		assertTrue(URM.canRedo(a));
		URM.redo(a);

		// a click in layout mode while the drag transaction is still open
		TM.runTransaction(() -> b.setTile(2, 7));
		ROM.writeByte(0x1001, 0x55);	// the drag transaction was closed: not recorded
		TM.commit();
		assertEquals(5, fired.size());

		URM.undo();
		assertEquals(0, ROM.readByte(0x1104));
		for (int x = 2; x >= 0; x--) {
			URM.undo(a);
			assertEquals(x == 0 ? 0x33 : x, ROM.readByte(0x1000));
		}
		assertFalse(URM.canUndo());
		assertEquals(0x55, ROM.readByte(0x1001));
	}

	@Test
	void undoOfOneObjectLeavesAnotherObjectsNewerStep() {
		TM.runTransaction(() -> a.setTile(0, 1));
		TM.runTransaction(() -> b.setTile(0, 2));
		URM.undo(a);
		assertEquals(0, ROM.readByte(0x1000));
		assertEquals(2, ROM.readByte(0x1100));
		assertTrue(URM.canUndo(b));
		assertFalse(URM.canRedo(b));
		URM.redo();	// the newest undone step overall
		assertEquals(1, ROM.readByte(0x1000));
	}

	@Test
	void bankAccessAndSaveLoadRoundTrip() {
		ROM.expand(0x10000);	// banks 2 and 3 filled with 0xFF
		assertEquals(0xFF, ROM.readByte(0xFFFF));
		ROM.writeWord(0xC010, 0x1234);
		int[] memory = new int[0x10000];
		ROM.loadBank2(memory, 0x83);	// bank 3, raw paging byte kept
		assertEquals(0x34, memory[0x8010]);
		assertEquals(0x12, memory[0x8011]);
		assertEquals(0x83, memory[0xFFFF]);
		RomManager.StaticAccess.loadBank2(memory, 6);	// past the end: bank 6 mod 4 = 2
		assertEquals(0xFF, memory[0x8010]);
		assertEquals(0xC010, RomManager.RESOLVE_ADDRESS(0x8010, 3));
		assertEquals(0x0110, RomManager.RESOLVE_ADDRESS(0x0110, 3));
		assertEquals(0x1234, ROM.READ_WORD(0x8010, 3));

		byte[] saved = ROM.toByteArray();
		ROM.load(new byte[0x8000]);
		ROM.load(saved);
		assertEquals(0x10000, ROM.getRomLength());
		assertArrayEquals(new int[] {0x34, 0x12, 0xFF}, ROM.readBytes(new int[3], 0xC010));
	}
}
