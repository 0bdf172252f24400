/*
 * Loads the game's editable resources from the ROM and keeps them for the editor: palettes, tile
 * data and tilesets, name tables, a 17 by 8 grid of rooms, tunnel blocks, a metatileset and text.
 * parseData must run before any getter is useful; it fills every field from hard-coded ROM
 * addresses, reading rooms before tunnel blocks because tunnel blocks are found by following
 * pointers from tunnel rooms. decompressRooms rewrites the ROM itself: it patches ten bytes at
 * 0x42F1 to switch banks and call a relocated copy of those bytes, writes decompressed room
 * layouts into a free 0x4000 block and fills the old data with 0xFF. isRoomsCompressed and
 * getRoomsBank detect that patch by reading the same bytes. Most of the tile-editing hooks
 * required by GameDataModel return false or -1, or return without changing anything.
 */
package cyreno;

import data.CompressedNameTable;
import data.CompressedTiles;
import data.MetaTileset;
import data.NameTable;
import data.Palette;
import data.TextData;
import data.Tiles;
import data.Tileset;

import editormodels.GameDataModel;

import editors.CyrenoEd;

import hacks.Hack;

import java.util.ArrayList;
import java.util.TreeMap;

import rom.RomManager;

import cyreno.data.PaletteDescriptor;
import cyreno.data.Room;
import cyreno.data.TunnelBlock;
import cyreno.data.CyrenoMetaTileset;

public class CyrenoDataModel implements GameDataModel, CyrenoAddresses {
	
	/**
	 * Holds 23 palettes: 12 variants of the first descriptor, then 11 read from descriptors 1 to
	 * 11; parsePalettes makes nameTablePalettes refer to this same array.
	 */
	protected Palette[] palettes;
	protected Palette[] nameTablePalettes;
	/**
	 * Three tilesets built from tile entries 33 to 35, the third also holding entries 31 and 36.
	 */
	protected Tileset[] tilesets;
	/**
	 * One tileset per tile entry, in the same order as the tiles array.
	 */
	protected Tileset[] nameTableTilesets;
	protected Tiles[] tiles;
	/**
	 * Sorted by source address, with at most one table per source.
	 */
	protected NameTable[] nameTables;
	protected TunnelBlock[] tunnelBlocks;
	/**
	 * Indexed as rooms[i][j] with i below 17 and j below 8, matching new Room(i, j).
	 */
	protected Room[][] rooms;
	protected MetaTileset metaTileset;
	protected TextData textData;

	/**
	 * Returns the Hacks for the game.
	 */
	@Override
	public Hack[] getHacks() {
		return CyrenoHacks.getHacks();
	}

	/**
	 * Order matters: parseTiles and parsePalettes also set nameTableTilesets, tilesets and
	 * nameTablePalettes as side effects, and parseTunnelBlocks reads the rooms array, so
	 * parseRooms must come first.
	 */
	@Override
	public void parseData() {
		tiles = parseTiles();
		nameTables = parseNameTables();
		palettes = parsePalettes();
		rooms = parseRooms();
		tunnelBlocks = parseTunnelBlocks(rooms);
		metaTileset = new CyrenoMetaTileset(0x887d);
		textData = new TextData(0x151a);
	}
	
	private Palette[] parsePalettes() {
		// 12 descriptors minus the first plus 4 palettes times 3 gives 11 + 12 = 23 slots.
		Palette[] palettes = new Palette[ADDRESSES_PALETTE_DESCRIPTORS.length-1+ADDRESSES_PALETTES.length*3];
		
		// Variations of the first palette descriptor, each taking some colors from other locations
		for (int paletteNumber = 0; paletteNumber < ADDRESSES_PALETTES.length*3; paletteNumber++) {
			final int pn = paletteNumber;
			palettes[paletteNumber] = new PaletteDescriptor(ADDRESSES_PALETTE_DESCRIPTORS[0]) {
				@Override
				protected int getColorAddress(int colorNumber) {
					// Colors 5 to 15 come from one of the palettes
					if (colorNumber >= 5 && colorNumber < 16) {
						// For palette pn = 6, colors 5 to 15 come from ADDRESSES_PALETTES[6 % 4] =
						// 0x121f onward, so color 7 is read from 0x1221.
						return ADDRESSES_PALETTES[pn%ADDRESSES_PALETTES.length]+(colorNumber-5);
					}
					// Colors 18 to 22 come from a table of five color entries
					else if (colorNumber >= 18 && colorNumber < 23) {
						// pn / 4 picks one of three five-entry groups; pn = 6 gives group 1, so
						// color 18 is read from 0xfd2 + 5 = 0xfd7.
						return 0xfd2+5*(pn/ADDRESSES_PALETTES.length)+(colorNumber-18);
					}
					
					// All other color numbers keep the location given by the first descriptor.
					return super.getColorAddress(colorNumber);
				}
			};
		}
		
		// Parse the name table palettes using PaletteDescriptors
		for (int pn = 1; pn < ADDRESSES_PALETTE_DESCRIPTORS.length; pn++) {
			// Descriptor pn lands at index 12 + pn - 1, so descriptors 1 to 11 fill slots 12 to
			// 22.
			palettes[ADDRESSES_PALETTES.length*3+pn-1] = new PaletteDescriptor(ADDRESSES_PALETTE_DESCRIPTORS[pn]);
		}
		this.nameTablePalettes = palettes;
		
		return palettes;
	}

	public Palette[] getPalettes() {
		return palettes;
	}

	public Tileset[] getTilesets() {
		return tilesets;
	}

	public MetaTileset getMetaTileset() {
		return metaTileset;
	}

	public Room[][] getRooms() {
		return rooms;
	}
	
	public TunnelBlock[] getTunnelBlocks() {
		return tunnelBlocks;
	}

	public NameTable[] getNameTables() {
		return nameTables;
	}
	
	public Tileset[] getNameTableTilesets() {
		return nameTableTilesets;
	}

	@Override
	public Tiles[] getTiles() {
		return tiles;
	}
	
	public Palette[] getNameTablePalettes() {
		return nameTablePalettes;
	}

	private Tiles[] parseTiles() {
		// Known locations of tile data
		Tiles[] allTiles = new Tiles[]{
				new CompressedTiles(0x1af1, 0x1b22, 0x6020, false, null),
				new Tiles(ADDRESS_LOAD_TILES, 0xa0cc, 0x4500, 0x200, true),
				new Tiles(ADDRESS_LOAD_TILES, 0xa2cc, 0x7620, 0x180, true),
				new CompressedTiles(0x3ae, 0xa4c9, 0x6c20, false, null),
				new CompressedTiles(0x3ae, 0xaaf0, 0x4740, false, null),
				new CompressedTiles(0x3ae, 0xab14, 0x4800, false, null),
				new Tiles(ADDRESS_LOAD_TILES, 0xb1c6, 0x4c00, 0x280, false),
				new CompressedTiles(0x3ae, 0xb446, 0x4e80, false, null),
				new CompressedTiles(0x3ae, 0xb9be, 0x4040, true, null),
				new CompressedTiles(0x3ae, 0xbb11, 0x5b80, false, null),
				new Tiles(0, 0xc65a, 0x4000, 0x1e80, true),
				new Tiles(ADDRESS_LOAD_TILES, 0xdd3a, 0x4320, 0x100, true),
				new CompressedTiles(0x3ae, 0xde3a, 0x4700, true, null),
				new CompressedTiles(0x3ae, 0xdfe3, 0x4b80, true, null),
				new CompressedTiles(0x3ae, 0xe895, 0x6400, false, null),
				new CompressedTiles(0x3ae, 0xefb4, 0x4500, true, null),
				new CompressedTiles(0x3ae, 0xf1d5, 0x5280, false, null),
				new CompressedTiles(0x3ae, 0xfe11, 0x5040, true, null),
				new CompressedTiles(0x3ae, 0x10000, 0x4040, false, null),
				new CompressedTiles(0x3ae, 0x107d3, 0x4800, true, null),
				new CompressedTiles(0x70d, 0x14000, 0x6400, false, null),
				new Tiles(-1, 0x142b0, 0x6c00, 0x6e0, false),
				new CompressedTiles(0x3ae, 0x14620, 0x4020, false, null),
				new CompressedTiles(0x3ae, 0x154b8, 0x6e00, false, null),
				new CompressedTiles(0x3ae, 0x154f3, 0x51e0, false, null),
				new CompressedTiles(0x3ae, 0x15b58, 0x51e0, false, null),
				new CompressedTiles(0x3ae, 0x18000, 0x6c20, false, null),
				new Tiles(-1, 0x18272, 0x5000, 0x1c0, true),
				new CompressedTiles(0x3ae, 0x18352, 0x6020, false, null),
				new CompressedTiles(0x3ae, 0x18b2e, 0x4020, false, null),
				new CompressedTiles(0x3ae, 0x19c51, 0x5c00, true, null),
				new Tiles(ADDRESS_LOAD_TILES, 0x1b5e7, 0x5240, 0x40, false),
				new CompressedTiles(0x3ae, 0x1c000, 0x6400, false, null),
				new CompressedTiles(0x3ae, 0x1c1fd, 0x6fc0, false, null),
				new CompressedTiles(0x3ae, 0x1c695, 0x6720, false, null),
				new CompressedTiles(0x3ae, 0x1cb93, 0x6fc0, false, null),
				new CompressedTiles(0x3ae, 0x1d0e0, 0x6200, false, null),
				new CompressedTiles(0x3ae, 0x1d1c0, 0x6720, false, null),
				new Tiles(ADDRESS_LOAD_ONE_BPP, 0x1e02e, 0x5480, 0xe0, 1, false),
				new CompressedTiles(0x3ae, 0x1e522, 0x4040, false, null),
				new CompressedTiles(0x3ae, 0x1f2a9, 0x5220, false, null),
				new CompressedTiles(0x3ae, 0x1f79a, 0x4040, false, null),
				new CompressedTiles(0x3ae, 0x1ffbe, 0x6380, false, null),
		};
		
		// Add to list of nametable tilesets
		ArrayList<Tileset> tilesets = new ArrayList<Tileset>();
		for (int i = 0; i < allTiles.length; i++) {
			tilesets.add(new Tileset(allTiles[i]));
		}
		// Every tile entry, compressed or not, gets its own tileset here; these wrap the same
		// Tiles objects as allTiles.
		nameTableTilesets = tilesets.toArray(new Tileset[tilesets.size()]);
		
		this.tilesets = new Tileset[3];
		int i;
		for (i = 0; i < this.tilesets.length; i++) {
			// Entries 33, 34 and 35 are the CompressedTiles at 0x1c1fd, 0x1c695 and 0x1cb93.
			this.tilesets[i] = new Tileset(allTiles[33 + i]);
		}
		// Adds the uncompressed entry at 0x1b5e7 and the compressed entry at 0x1d0e0 to the third
		// tileset.
		this.tilesets[2].addTiles(allTiles[31]);
		this.tilesets[2].addTiles(allTiles[36]);
		
		return allTiles;
	}

	private static NameTable[] parseNameTables() {
		// All 110 slots must be filled before the duplicate pass below, which calls getSource on
		// every element.
		NameTable[] tables = new NameTable[110];
		
		// Opening zoom pan
		tables[0] = new NameTable(0x8c4, ADDRESS_LOAD_NAME_TABLE_CHARS, 0);
		// Final zoom
		tables[1] = new NameTable(0x2544, ADDRESS_LOAD_NAME_TABLE_CHARS_SAFE, 1);

		// Special tiles
		// Sega normal
		tables[2] = new CompressedNameTable(0x1421, ADDRESS_DECOMPRESS_NAME_TABLE, null);
		// PAL fix
		// Sega fixed
		int lasta = RomManager.StaticAccess.readByte(0x1596);
		// The byte at 0x1596 is zeroed only while tables[3] is constructed, so anything read
		// during construction sees zero there; it is then restored so the ROM is left unchanged
		// and tables[4] sees the original value.
		RomManager.StaticAccess.writeByte(0x1596, 0);
		tables[3] = new CompressedNameTable(0x1554, ADDRESS_DECOMPRESS_NAME_TABLE, null);
		RomManager.StaticAccess.writeByte(0x1596, lasta);
		tables[4] = new CompressedNameTable(0x1554, ADDRESS_DECOMPRESS_NAME_TABLE, null);
		
		tables[5] = new CompressedNameTable(0x1285, ADDRESS_DECOMPRESS_NAME_TABLE, null);
		tables[6] = new CompressedNameTable(0x1c82, ADDRESS_DECOMPRESS_NAME_TABLE, null);
		
		// Score
		tables[7] = new NameTable(0x9dc, 0x99e, ADDRESS_LOAD_NAME_TABLE_CHARS, 0);
		tables[8] = new NameTable(0x9c1, 0x99e, ADDRESS_LOAD_NAME_TABLE_CHARS, 0);
		tables[9] = new NameTable(0xa0a, 0x99e, ADDRESS_LOAD_NAME_TABLE_CHARS, 0);
		// Lives
		tables[10] = new NameTable(0x2708, 0x26e8, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A, 1);
		tables[11] = new NameTable(0x2716, 0x26e8, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A, 0);
		
		// Menu
		tables[12] = new NameTable(0x2798, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A, 0);
		
		// Main map
		int i = 0;
		for (NameTable table : NameTable.parseNameTablesUsingDescriptor(0x1bc1, ADDRESS_LOAD_B_NAME_TABLE_ENTRIES, 17)) {
			// The loop's results occupy indices from 13 upward; index 15 is assigned after the
			// loop.
			tables[13 + i++] = table;
		}
		tables[15] = new NameTable(0x194c, ADDRESS_LOAD_NAME_TABLE_CHARS_SAFE, 1);
		// Player Map
		int n = 0;
		for (NameTable table : NameTable.parseNameTablesUsingTable(0x243b, 5, 0x2426, 
				0x241e, 0x241d, 0x23d8, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A_SAFE, 0)) {
			tables[16 + n++] = table;
		}
		tables[16 + n++] = NameTable.parseNameTablesUsingTable(0x2445, 1, 0x2426, 
				0x241e, 0x2424, 0x23d8, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A_SAFE, 0)[0];
		for (NameTable table : NameTable.parseNameTablesUsingTable(0x2447, 3, 0x2433, 
				0x2437, 0x2436, 0x23d8, ADDRESS_LOAD_NAME_TABLE_SAFE, -1)) {
			tables[16 + n++] = table;
		}
		for (NameTable table : NameTable.parseNameTablesUsingTable(0x22ed, 4, 0x2433, 
				0x22aa, 0x22b2, 0x2272, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A_SAFE, 0)) {
			tables[16 + n++] = table;
		}
		tables[16 + n++] = NameTable.parseNameTablesUsingTable(0x22f5, 1, 0x2433, 
				0x22aa, 0x22b7, 0x2272, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A_SAFE, 0)[0];
		tables[16 + n++] = new NameTable(0x2196, ADDRESS_LOAD_NAME_TABLE, -1);
		for (NameTable table : NameTable.parseNameTablesUsingTable(0x7616, 13, 0, 
				0x7425, 0x7424, 0, ADDRESS_LOAD_NAME_TABLE, -1)) {
			tables[16 + n++] = table;
		}
		// Miscellaneous
		tables[16 + n++] = new NameTable(0x18a2, 0x189f, 0x19b8, 0x19b7, 0x1858, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A_SAFE, 9);
		tables[16 + n++] = new NameTable(0x18b4, 0x18b1, 0x19b8, 0x19b7, 0x1858, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A_SAFE, 9);
		tables[16 + n++] = new NameTable(0x18c6, 0x18c3, 0x19b8, 0x19b7, 0x1858, ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A_SAFE, 9);
		tables[16 + n++] = new NameTable(0x1b5a, 0x1aba, 0x1925, 0x1924, 0, ADDRESS_LOAD_NAME_TABLE_CHARS_SAFE, 0x11);
		tables[16 + n++] = new NameTable(0x1b62, 0x1abc, 0x1925, 0x1924, 0, ADDRESS_LOAD_NAME_TABLE_CHARS_SAFE, 0x11);
		tables[16 + n++] = new NameTable(0x1b6a, 0x1abe, 0x1925, 0x1924, 0, ADDRESS_LOAD_NAME_TABLE_CHARS_SAFE, 0x11);
		// Get Codes menu
		tables[16 + n++] = new NameTable(0x2197, 0x4b92, 0x219b, 0x219a, 0, ADDRESS_LOAD_NAME_TABLE, -1);
		for (NameTable table : NameTable.parseNameTablesUsingDescriptorTable(0x1db24, 0x3a, 0x4b39, 0x4b59)) {
			tables[16 + n++] = table;
		}
		tables[16 + n++] = new CompressedNameTable(0x48d0, 0x4b59, null);

		// Remove duplicates
		TreeMap<Integer, NameTable> map = new TreeMap<Integer, NameTable>();
		// TreeMap keeps one table per source, a later table replacing an earlier one with the same
		// source, and returns them in ascending source order.
		for (NameTable table : tables) {
			map.put(table.getSource(), table);
		}
		
		return map.values().toArray(new NameTable[map.size()]);
	}
	
	private static TunnelBlock[] parseTunnelBlocks(Room[][] rooms) {
		TreeMap<Integer,TunnelBlock> map = new TreeMap<Integer, TunnelBlock>();
		for (int i = 0; i < rooms.length; i++) {
			for (int j = 0; j < rooms[i].length; j++) {
				if (rooms[i][j].isTunnel()) {
					// Each tunnel room points to four pointers, each leading to a table of three
					// block pointers, so a tunnel room yields up to twelve block addresses.
					for (int q = 0; q < 4; q++) {
						for (int w = 0; w < 3; w++) {
							// Follow the pointers inside bank 4
							int address = 0x10000 | (RomManager.StaticAccess.readWord((0x10000 | (RomManager.StaticAccess.readWord((0x10000 | (rooms[i][j].getSource() & 0x3fff))+q*2) & 0x3fff))+w*2) & 0x3fff);
							// Every pointer is masked to its offset within a 0x4000 bank and ORed
							// with 0x10000, bank 4; a word 0x8123 becomes 0x10123. Blocks shared
							// by several rooms are stored once, keyed by address.
							map.put(address, new TunnelBlock(address));
						}
					}
				}
			}
		}
		return map.values().toArray(new TunnelBlock[map.size()]);
	}
	
	private static Room[][] parseRooms() {
		// 17 times 8 gives 136 rooms, all created whether or not each is valid.
		Room[][] rooms = new Room[17][8];
		
		for (int i = 0; i < rooms.length; i++) {
			for (int j = 0; j < rooms[i].length; j++) {
				rooms[i][j] = new Room(i, j);
			}
		}
		
		return rooms;
	}
	
	public void decompressRooms() {
		// Once patched, 0x42F1 starts with 0x3E, so a second call returns here and does not
		// decompress again.
		if (!isRoomsCompressed()) return;
		
		int address = CyrenoEd.findFreeBlock(0x4000);
		// A result of zero or below leaves the ROM untouched.
		if (address > 0) {
			// Read before patching, so this is always 4, the bank holding the compressed room
			// data.
			int bank = CyrenoDataModel.getRoomsBank();
			
			// Patch bank switching
			int[] newBankSwitch = new int[]{0x3E, address/0x4000, 0x32, 0xFF, 0xFF, 0xCD, (0x8000|(address&0x3FFF))&0xFF, (0x8000|(address&0x3FFF))>>8, 0, 0};
			// Z80 code written over 0x42F1: LD A with the block's bank number, LD (0xFFFF),A, CALL
			// to the block's offset in the 0x8000 window, then two zero bytes. For a block at
			// 0x3C000 the bank byte is 15 and the call target is 0x8000.
			int a = address;
			for (int i = 0; i < newBankSwitch.length; i++) {
				// Each original byte is copied into the block before being overwritten, so the
				// call runs the ten displaced bytes.
				RomManager.StaticAccess.writeByte(a+i, RomManager.StaticAccess.readByte(0x42F1+i));
				RomManager.StaticAccess.writeByte(0x42F1+i, newBankSwitch[i]);
			}
			a += newBankSwitch.length;
			
			// add RET
			RomManager.StaticAccess.writeByte(a++, 0xC9);
			
			// Room layouts start 11 bytes into the block, after the ten relocated bytes and the
			// RET.
			for (int i = 0; i < rooms.length; i++) {
				for (int j = 0; j < rooms[i].length; j++) {
					// Tunnel rooms are skipped and keep their compressed data in bank 4, where
					// parseTunnelBlocks reads them.
					if (rooms[i][j].isValid() && !rooms[i][j].isTunnel()) {
						// Nullify
						int na = ((bank*0x4000)|(rooms[i][j].getSource()&0x3FFF));
						int size = rooms[i][j].getSize();
						
						// decompress inside of function
						rooms[i][j].decompressTo(a);
						// Filling comes after decompressTo because decompression reads the
						// compressed bytes that this fill erases.
						RomManager.StaticAccess.fill(na, na+size, 0xFF);
						// Even all 136 rooms take 13,328 bytes plus the 11-byte header, which fits
						// in the 0x4000 block.
						a += Room.ROOM_LAYOUT_SIZE;	// space taken by each decompressed room
					}
				}
			}
		}
	}

	@Override
	public TextData getTextData() {
		return textData;
	}
	
	public static boolean isRoomsCompressed() {
		// 0x3E is the first byte the patch in decompressRooms writes, so any other value means the
		// original code is still in place.
		if (RomManager.StaticAccess.readByte(0x42F1) != 0x3E) return true;
		return false;
	}
	
	public static int getRoomsBank() {
		
		if (isRoomsCompressed()) return 4;
		// After patching, the byte after 0x3E is the bank operand written by decompressRooms.
		return RomManager.StaticAccess.readByte(0x42F2);
	}

	@Override
	public boolean canAddTileToTileset(Tiles tiles) {
		if (!(tiles instanceof CompressedTiles)) return false;	// Only compressed tiles can be added/removed
		
		// Returns false for any input, compressed or not.
		return false;
	}

	@Override
	public void addTileToTileset(Tiles tiles) {
	}
	
	@Override
	public void removeTileFromTileset(Tiles tiles) {
		// Callers must pass CompressedTiles in their decompressed state; other types throw, and
		// still-compressed tiles only print an error.
		if (!(tiles instanceof CompressedTiles)) throw new IllegalArgumentException("Only tiles from instances of CompressedTiles can be removed.");	// Only compressed tiles can be added/removed
		
		CompressedTiles ct = (CompressedTiles) tiles;
		if (ct.isCompressed()) {
			System.err.println("Tiles must not be compressed.");
			return;
		}
		if (ct.getLength() <= 32) return;	// Never remove the first 32
	}

	@Override
	public void updateTilesSource(CompressedTiles tiles) {
	}

	@Override
	public int makeSpace(int address, int size) {
		return -1;
	}

	@Override
	public void prepareSave() { }

	@Override
	public void printResources() {
		System.out.println("Palettes");
		for (Palette palette : this.palettes) {
			System.out.println("\t" + palette);
		}
		System.out.println();
		System.out.println("Tiles");
		for (Tiles t : this.tiles) {
			// Each entry is printed inside its own try, so an exception from one entry is reported
			// and the listing continues.
			try {
				// Prints an inclusive range, so the end is source plus size minus one.
				System.out.print("\t" + Integer.toHexString(t.getSource()) + "-" + Integer.toHexString(t.getSource() + t.getSize() - 1));
				System.out.println((t.isValid() ? "\tvalid" : "\tinvalid") + (t instanceof CompressedTiles ? "\tcompressed" : "\tuncompressed"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Filled with 0 to 7, so getLevelNumber returns its argument unchanged; levels outside 0 to 7
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private static int[] levelNumbers = new int[8];
	static {
		for (int i = 0; i < levelNumbers.length; i++) {
			levelNumbers[i] = i;
		}
	}
	
	public int getLevelNumber(int level) {
		return levelNumbers[level];
	}
	
	@Override
	public int getSpriteAttributeTableAddress() {
		// Not implemented for Cyreno
		return 0;
	}
}
