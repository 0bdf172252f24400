/*
 * Builds the image, checks its size and CRC-32, loads it and parses the whole data model. The
 * tests then check that name tables, tile blocks, rooms, entities, meta tiles and texts come out
 * non-empty and varied, and that rooms keep their pictures through decompression. System.err is
 * redirected into a buffer before parsing and restored after each test, when the buffer must be
 * empty, so any error output during parsing or a test fails it.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import changes.UndoRedoManager;
import cyreno.CyrenoDataModel;
import cyreno.data.Room;
import cyreno.data.TunnelBlock;
import data.CompressedNameTable;
import data.CompressedTiles;
import data.MetaTileset;
import data.NameTable;
import data.TextData;
import data.Tiles;
import data.Tileset;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import rom.RomManager;

/**
 * The whole data model parsed and run on the stand-in image, through the first commit's classes.
 */
class StandInRomTest {

	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * Read when the test instance is created, before parse() replaces System.err.
	 */
	private final PrintStream oldErr = System.err;
	private CyrenoDataModel model;

	@BeforeEach
	void parse() {
		byte[] image = StandInRom.build();
		CRC32 crc = new CRC32();
		crc.update(image);
		assertEquals(0x20000, image.length);
		assertEquals(StandInRom.CRC, crc.getValue());
		RomManager.getInstance().load(image);
		UndoRedoManager.getInstance().clear();
		// Redirected before parseData so its messages are caught; autoflush pushes each println
		// into the buffer.
		System.setErr(new PrintStream(err, true));
		model = new CyrenoDataModel();
		model.parseData();
	}

	/** No "Invalid nametable" line and no routine stopped by the emulator's budget. */
	@AfterEach
	void quiet() {
		System.setErr(oldErr);
		assertEquals("", err.toString());
	}

	/**
	 * True if any element in [from, to) is non-zero; false for an empty range.
	 */
	private static boolean nonEmpty(int[] data, int from, int to) {
		for (int i = from; i < to; i++) {
			if (data[i] != 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	void nameTablesAndTilesLoad() {
		NameTable[] tables = model.getNameTables();
		assertTrue(tables.length >= 30, "distinct tables " + tables.length);
		int compressed = 0;
		for (NameTable table : tables) {
			int[] vram = table.getVRAM();
			// VRAM 0x3800 up to 0x3F00 is the name table area, which must hold something for every
			// table.
			assertTrue(nonEmpty(vram, 0x3800, 0x3F00), table.toString());
			if (table instanceof CompressedNameTable) {
				assertTrue(table.isValid(), table.toString());
				compressed += ((CompressedNameTable) table).isCompressed() ? 1 : 0;
			}
		}
		assertTrue(compressed > 0);
		Tiles[] tiles = model.getTiles();
		assertEquals(43, tiles.length);
		Set<Boolean> kinds = new HashSet<>();
		for (Tiles t : tiles) {
			assertTrue(t.isValid() && nonEmpty(t.getData(), 0, t.getLength()), t.toString());
			if (t instanceof CompressedTiles) {
				assertTrue(t.getLength() > 0 && t.getLength() % 32 == 0, t.toString());
				kinds.add(((CompressedTiles) t).isCompressed());
			}
		}
		// The set reaches size 2 only if both true and false occur among the compressed blocks.
		assertEquals(2, kinds.size(), "repeat runs in some compressed blocks, only literal runs in others");
	}

	@Test
	void roomsDifferAndShowTheirEntities() {
		Room[][] rooms = model.getRooms();
		Set<String> layouts = new HashSet<>();
		int normal = 0, tunnels = 0, drawn = 0, hidden = 0, player = 0;
		for (Room[] row : rooms) {
			for (Room room : row) {
				if (!room.isValid()) {
					continue;
				}
				int[] vram = room.getVRAM();
				assertTrue(nonEmpty(vram, 0x3800, 0x3F00));
				assertTrue(nonEmpty(room.getCRAM(), 0, 32));
				if (room.isTunnel()) {
					tunnels++;
					assertEquals(4, room.getTunnelPointers().length);
				} else {
					normal++;
					// Each layout is added as a string, so the count equals the number of normal
					// rooms only if no two rooms share a layout.
					layouts.add(Arrays.toString(room.getMetaTiles()));
				}
				Set<Integer> shown = new HashSet<>();
				// The sprite list starts at VRAM 0x3F00, and a Y byte of 0xD0 ends it, so only
				// entries before it (at most 64) count as shown.
				for (int s = 0; s < 64 && vram[0x3F00 + s] != 0xD0; s++) {
					shown.add(room.getEntityIndex(s));
				}
				// Entity 0 is the player, and it must be shown in exactly one room across the map.
				if (shown.contains(0)) {
					player++;
					assertEquals(1, room.getEntityData(0)[0]);
				}
				for (int i = 1; i < 30; i++) {
					// Entities 1 to 29 with a non-zero first data byte are counted as drawn or
					// hidden, depending on whether their sprite is in the list.
					if (room.isEntityValid(i) && room.getEntityData(i)[0] > 0) {
						if (shown.contains(i)) {
							drawn++;
						} else {
							hidden++;
						}
					}
				}
			}
		}
		assertEquals(normal, layouts.size(), "every room has its own layout");
		assertTrue(tunnels >= 2 && normal > 100);
		assertEquals(1, player, "the player only in the start room");
		assertTrue(drawn >= 2 && hidden >= 2, drawn + " drawn, " + hidden + " not drawn");
		TunnelBlock[] blocks = model.getTunnelBlocks();
		assertTrue(blocks.length >= 3);
		for (TunnelBlock block : blocks) {
			assertTrue(nonEmpty(block.getNameTable(), 0, 128));
		}
	}

	@Test
	void metaTilesFitEachLevelAndTextsReadBack() {
		MetaTileset metaTiles = model.getMetaTileset();
		for (Tileset tileset : model.getTilesets()) {
			int usable = 0;
			for (int i = 0; i < metaTiles.getNumberOfMetaTiles(); i++) {
				// Counts meta tiles that are valid and usable with this tileset; each tileset
				// needs at least 3.
				usable += metaTiles.isValid(i) && metaTiles.isUsable(i, tileset) ? 1 : 0;
			}
			assertTrue(usable >= 3, tileset.toString());
		}
		TextData text = model.getTextData();
		Set<String> texts = new HashSet<>();
		for (TextData.TextHandle handle : text.getTextHandles()) {
			text.getVRAM(handle, 0);
			// Only upper-case letters, digits, space, newline and . ? ' " , ! may appear.
			assertTrue(text.getText().matches("[A-Z0-9 .?'\",!\n]+"), text.getText());
			texts.add(text.getText());
		}
		assertTrue(texts.size() >= 3, texts.toString());
	}

	@Test
	void decompressedRoomsKeepTheirPictures() {
		Room[][] rooms = model.getRooms();
		int[][][] before = new int[rooms.length][rooms[0].length][];
		for (int i = 0; i < rooms.length; i++) {
			for (int j = 0; j < rooms[i].length; j++) {
				if (rooms[i][j].isValid()) {
					// Cloned so that later reads of VRAM cannot change the snapshot.
					before[i][j] = rooms[i][j].getVRAM().clone();
				}
			}
		}
		// The image is doubled from 0x20000 to 0x40000 bytes before the rooms are decompressed.
		RomManager.getInstance().expand(0x40000);
		model.decompressRooms();
		assertFalse(CyrenoDataModel.isRoomsCompressed());
		for (int i = 0; i < rooms.length; i++) {
			for (int j = 0; j < rooms[i].length; j++) {
				if (rooms[i][j].isValid()) {
					assertArrayEquals(before[i][j], rooms[i][j].getVRAM(), i + "," + j);
					// After decompression, every non-tunnel room's data is exactly
					// ROOM_LAYOUT_SIZE bytes.
					assertTrue(rooms[i][j].isTunnel() || rooms[i][j].getSize() == Room.ROOM_LAYOUT_SIZE);
				}
			}
		}
	}
}
