package cyreno.data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editor.Z80Factory;

import editors.TextProvider;
import editors.CyrenoEd;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

import rom.RomManager;

import transactions.TransactionManager;

import cyreno.CyrenoDataModel;
import cyreno.CyrenoEditorModel;

/**
 * This class represents a room in Cyreno.
 * 
 * <p>Rooms have sources in ROM that specify the sequences of meta-tile numbers
 * that comprise them.</p>
 */
public class Room implements Changable {
	
	/**
	 * Size in bytes of a room layout in ROM.
	 */
	public static final int ROOM_LAYOUT_SIZE = 98;
	
	private final int verticalRoomNumber;
	
	private final int horizontalRoomNumber;
	
	private final int address;
	
	/**
	 * Address in ROM of the horizontal start position of the player.
	 */
	private static final int addressStartPositionHpos = 0x0e74;
	
	/**
	 * Address in ROM of the vertical start position of the player.
	 */
	private static final int addressStartPositionVpos = 0x0e78;
	
	private int[] cram;
	
	private int[] metaTiles = new int[ROOM_LAYOUT_SIZE - 2];
	
	private int size;
	
	private int[][] entitySources;
	
	private int[] entityPointers;
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<>();
	
	/**
	 * Constructor for this class.
	 * 
	 * @param verticalRoomNumber vertical room coordinate
	 * @param horizontalRoomNumber horizontal room coordinate
	 */
	public Room(int verticalRoomNumber, int horizontalRoomNumber) {
		this.verticalRoomNumber = verticalRoomNumber;
		this.horizontalRoomNumber = horizontalRoomNumber;
		// The table at 0x136f2 holds one word per vertical number, and each room descriptor is 8
		// bytes, so the horizontal number picks the descriptor in that row. Only the low 14 bits
		// are kept and mapped to 0x10000, e.g. word 0x8100 with horizontal 2 gives 0x10110.
		this.address = 0x10000
				| (RomManager.getInstance().readWord(0x136f2 + 2 * verticalRoomNumber)
				+ 8 * horizontalRoomNumber) & 0x3fff;
	}
	
	/**
	 * Emulates drawing this room and returns the resulting VRAM data.
	 *  
	 * @return VRAM data
	 */
	public int[] getVRAM() {
		// A fresh 64 KiB address space is built on every call: the first 32 KiB come from ROM and
		// bank 2 is loaded on top, so no run depends on an earlier one.
		final int[] memory = new int[0x10000];
		RomManager.getInstance().copyFromROM(0x0000, memory, 0x0000, 0x8000);
		RomManager.getInstance().loadBank2(memory, 2);
		final Z80 cpu = Z80Factory.create(memory);
		final TMS9918A vdp = new TMS9918A(261 + 1);
		final int[] vram = vdp.getVRAM();
		// cram and the entity tables below are replaced on every call; getEntityData,
		// setEntityPosition and getEntityIndex read what the last call captured.
		this.cram = vdp.getCRAM();
		
		// 30 blocks of 32 bytes cover the watched range 0xc300-0xc6bf, and 0x40 pointers cover
		// 0xc700-0xc73f.
		this.entitySources = new int[30][32];
		this.entityPointers = new int[0x40];
		
		final OutputListener entityListener = new OutputListener() {

			@Override
			public void outputAvailable(final int port, final int value, final int arg) {
				// The write to 0xde5f ends the layout, and the size is derived from HL relative to
				// the source, e.g. source 0x8000 and HL 0x8060 give 0x62 = 98 bytes.
				if (port == 0xde5f) {
					Room.this.size = cpu.getHL() + 1 - Room.this.getSource() + 1;
				}
				else
					if (port >= 0xc300 && port < 0xc6c0 && Room.this.entitySources[(port - 0xc300) / 32][port & 0x001f] == 0
							&& cpu.getHL() >= 0x8000 && cpu.getHL() < 0xc000) {
						Room.this.entitySources[(port - 0xc300) / 32][port & 0x001f] = cpu.getHL();
					}
					else if (port >= 0xc700 && port < 0xc740 && value != 0xd0 && cpu.getIX() >= 0xc300) {
						Room.this.entityPointers[port & 0x003f] = cpu.getIX();
					}
					else if (port == 0xffff) {
						RomManager.getInstance().loadBank2(memory, value);
					}
					else if (port >> 6 == 2) {
						if (value < 0) {
							cpu.setInput(vdp.readByte(port & 1, arg));
						}
						else {
							vdp.processInput(port & 1, value, arg);
						}
					}
			}
		};
		
		cpu.addOutputListener(entityListener);
		
		// 0xc9 (RET) disables routines that are not needed to draw the room
		memory[0x0eae] = 0xc9;
		// The routine at 0x0e5a is kept only when this is the start room.
		if (!isStartRoom()) {
			memory[0x0e5a] = 0xc9;
		}
		// The start room bytes are set to this room only in the emulated copy, so the ROM is left
		// as it is.
		memory[0x0de5] = horizontalRoomNumber;
		memory[0x0ded] = verticalRoomNumber;
		memory[0x41bd] = 0xc9;
		memory[0x4024] = 0xc9;
		memory[0x418f] = 0xc9;
		memory[0xc11f] = 11;
		cpu.setHL(0xc11f);
		cpu.execute(0x0c5e);
		
		// Each entity block that starts with 0x8a and whose byte 0x1e is at least 8 is run through
		// two routines with IX pointing at it, so that their writes reach the listener.
		for (int i = 0; i < entitySources.length; i++) {
			final int blockAddress = 0xc300 + i * 32;
			
			if (memory[blockAddress] != 0x8a || memory[blockAddress + 0x1e] - 8 < 0) {
				continue;
			}
			cpu.setIX(blockAddress);
			cpu.execute(0x49b1);
			cpu.execute(0x2c50);
		}
		
		cpu.execute(0x027a);
		
		// Tunnels keep the previously copied meta-tiles; other rooms copy the 96 decoded
		// meta-tiles from 0xde00.
		if (!isTunnel()) {
			System.arraycopy(memory, 0xde00, metaTiles, 0, metaTiles.length);
		}
		
		return vram;
	}
	
	/**
	 * Sets a meta-tile of this room's layout, decompressing the rooms first if needed.
	 * 
	 * @param offset index of the meta tile
	 * @param metaTile new meta tile value
	 */
	public void setMetaTile(int offset, int metaTile) {
		// decompressRooms is tried first; if the rooms are still compressed afterwards, the edit
		// is dropped without notice.
		CyrenoEditorModel.decompressRooms();
		if (CyrenoDataModel.isRoomsCompressed()) {
			return;
		}
		// Byte 0 of an uncompressed layout is the marker written by decompressTo, so meta-tiles
		// start one byte later, e.g. bank 5 and source 0x8123 give 0x14124 for offset 0.
		int base = CyrenoDataModel.getRoomsBank() * 0x4000 | getSource() & 0x3fff;
		++base;
		final int targetAddress = base + offset;
		
		// Unchanged values are skipped so no empty transaction is recorded, and the transaction is
		// added before the write.
		if (RomManager.getInstance().readByte(targetAddress) != metaTile) {
			TransactionManager.getInstance().addTransactionObject(this, offset);
			RomManager.getInstance().writeByte(targetAddress, metaTile);
		}
	}
	
	/**
	 * Writes the meta-tiles of this room uncompressed to {@code destination} and
	 * makes it the source of this room.
	 *  
	 * @param destination absolute address
	 */
	public void decompressTo(int destination) {
		// The uncompressed layout is 0xe0, the 96 meta-tiles from the last getVRAM call, then
		// 0x00: 98 bytes, ROOM_LAYOUT_SIZE. Resetting size makes getSize run the emulation again.
		setSource(0x8000 | destination & 0x3fff);
		RomManager.getInstance().writeByte(destination++, 0xe0);
		RomManager.getInstance().copyToROM(metaTiles, 0, destination, metaTiles.length);
		RomManager.getInstance().writeByte(destination + metaTiles.length, 0x00);
		size = 0;
	}
	
	/**
	 * Valid parameters:
	 * index: 0 - 3; position: 0 - 2
	 * @param index index of the column pointer in the tunnel block
	 * @param position index of the word in the column
	 * @param newValue new word value
	 */
	public void setTunnelBlock(int index, int position, int newValue) {
		// A tunnel block is four column pointers (8 bytes) and a column is three words (6 bytes).
		// Shared data is not changed in place: an equal existing column or block is reused, or
		// else the shared part is copied to a free block first. Data used only by this room is
		// filled with 0xff once nothing references it. If no free block is found even after
		// decompressRooms, the edit is dropped.
		int newBlock = -1;
		final int roomTunnelsAddress = 0x10000 | this.getSource() & 0x3fff;
		int pointerAddress = roomTunnelsAddress + index * 2;
		final int columnAddress = 0x10000 | RomManager.getInstance().readWord(pointerAddress) & 0x3fff;
		int wordAddress = columnAddress + position * 2;
		// Both counts include this room and are taken before any write; a count of 1 means only
		// this room uses the data.
		final int tunnelReferences = countTunnelReferences(0x8000 | roomTunnelsAddress & 0x3fff);
		final int columnReferences = countTunnelColumnReferences(0x8000 | columnAddress & 0x3fff);
		
		if (RomManager.getInstance().readWord(wordAddress) == newValue) {
			return;
		}
		
		int[] alternativeColumn = new int[3];
		for (int i = 0; i < alternativeColumn.length; i++) {
			alternativeColumn[i] = RomManager.getInstance().readWord(columnAddress + i * 2);
		}
		alternativeColumn[position] = newValue;
		
		// The returned pointer is already in 0x8000 window form, so it is stored as it is.
		int targetColumnAddress = findTunnelColumn(alternativeColumn);
		
		if (targetColumnAddress >= 0) {
			// a column with the new content exists already
			int[] alternativeBlock = new int[4];
			for (int i = 0; i < alternativeBlock.length; i++) {
				alternativeBlock[i] = RomManager.getInstance().readWord(roomTunnelsAddress + i * 2);
			}
			alternativeBlock[index] = targetColumnAddress;
			int targetTunnelAddress = findTunnel(alternativeBlock);

			if (targetTunnelAddress >= 0) {
				// a tunnel block with the new content exists already
				int[] transactionObjects;
				
				if (tunnelReferences == 1 && columnReferences == 1) {
					transactionObjects = new int[16];
					for (int i = 0; i < 8; i++) {
						transactionObjects[2 + i] = roomTunnelsAddress + i;
					}
					for (int i = 0; i < 6; i++) {
						transactionObjects[10 + i] = columnAddress + i;
					}
				} else if (tunnelReferences == 1) {
					transactionObjects = new int[10];
					for (int i = 0; i < 8; i++) {
						transactionObjects[2 + i] = roomTunnelsAddress + i;
					}
				} else {
					transactionObjects = new int[2];
				}
				
				transactionObjects[0] = address + 1;
				transactionObjects[1] = address + 2;

				TransactionManager.getInstance().addTransactionObject(this, index * 4 + position);
				
				// The room now points at the existing block; its old block and column are freed
				// only when nothing else uses them.
				setSource(targetTunnelAddress);
				
				// free data no longer referenced
				if (tunnelReferences == 1) {
					RomManager.getInstance().fill(roomTunnelsAddress, roomTunnelsAddress + 8, 0xff);
				}
				
				if (columnReferences == 1) {
					RomManager.getInstance().fill(columnAddress, columnAddress + 6, 0xff);
				}
				
				return;
			}
			
			// a shared tunnel block is copied to a free block before it is changed
			int[] transactionObjects;
			if (tunnelReferences > 1) {
				transactionObjects = new int[12];
				transactionObjects[transactionObjects.length - 10] = address + 1;
				transactionObjects[transactionObjects.length - 9] = address + 2;
				
				// Eight bytes hold a copy of the block; decompressRooms may free space, so the
				// search is retried once before giving up.
				newBlock = CyrenoEd.findFreeBlock(8, 4);
				
				if (newBlock < 0) {
					CyrenoEditorModel.decompressRooms();
					newBlock = CyrenoEd.findFreeBlock(8, 4);
				
					if (newBlock < 0) {
						return;
					}
				}
				
				for (int i = 0; i < 8; i++) {
					transactionObjects[transactionObjects.length - 8 + i] = newBlock + i;
				}
				// The pointer to change is now the one inside the copy.
				pointerAddress = newBlock + 2 * index;
			} else if (columnReferences == 1) {
				transactionObjects = new int[8];
				for (int i = 0; i < 6; i++) {
					transactionObjects[2 + i] = columnAddress + i;
				}
			} else {
				transactionObjects = new int[2];
			}
			
			transactionObjects[0] = pointerAddress;
			transactionObjects[1] = pointerAddress + 1;
			
			TransactionManager.getInstance().addTransactionObject(this, index * 4 + position);

			// The source is switched and the block copied before the pointer write below, so that
			// write lands in the copy.
			if (tunnelReferences > 1) {
				setSource(0x8000 | newBlock & 0x3fff);
				RomManager.getInstance().copyBytes(roomTunnelsAddress, newBlock, 8);
			}
			
			RomManager.getInstance().writeWord(pointerAddress, targetColumnAddress);
			
			if (columnReferences == 1) {
				RomManager.getInstance().fill(columnAddress, columnAddress + 6, 0xff);
			}
			
			return;
		}
		
		// no matching column exists: shared data is copied to a free block before it is changed
		if (tunnelReferences > 1) {
			// A shared block needs 14 bytes, the block plus a copy of its column right after it; a
			// shared column alone needs 6.
			newBlock = CyrenoEd.findFreeBlock(14, 4);

			if (newBlock < 0) {
				CyrenoEditorModel.decompressRooms();
				newBlock = CyrenoEd.findFreeBlock(14, 4);
			
				if (newBlock < 0) {
					return;
				}
			}
		}
		else if (columnReferences > 1) {
			newBlock = CyrenoEd.findFreeBlock(6, 4);

			if (newBlock < 0) {
				CyrenoEditorModel.decompressRooms();
				newBlock = CyrenoEd.findFreeBlock(6, 4);
			
				if (newBlock < 0) {
					return;
				}
			}
		}
		
		int[] transactionObjects;
		if (newBlock >= 0) {
			if (tunnelReferences > 1) {
				transactionObjects = new int[20];
				transactionObjects[transactionObjects.length - 10] = address + 1;
				transactionObjects[transactionObjects.length - 9] = address + 2;
	
				for (int i = 0; i < 8; i++) {
					transactionObjects[transactionObjects.length - 8 + i] = newBlock + 6 + i;
				}
				
				pointerAddress = newBlock + 2 * index;
				wordAddress = newBlock + 8 + position * 2;
			}
			else {
				// Without a shared block, a new block can only mean a shared column.
				if (columnReferences <= 1) {
					throw new IllegalStateException("Missing reference");
				}
				transactionObjects = new int[10];
				wordAddress = newBlock + position * 2;
			}
			
			transactionObjects[2] = pointerAddress;
			transactionObjects[3] = pointerAddress + 1;
			for (int i = 0; i < 6; i++) {
				transactionObjects[4 + i] = newBlock + i;
			}
		} else {
			transactionObjects = new int[2];
		}
		
		transactionObjects[0] = wordAddress;
		transactionObjects[1] = wordAddress + 1;
		
		TransactionManager.getInstance().addTransactionObject(this, index * 4 + position);
		
		if (newBlock >= 0) {
			if (tunnelReferences > 1) {
				// the tunnel block is followed by the copied column
				setSource(0x8000 | newBlock & 0x3fff);
				RomManager.getInstance().copyBytes(roomTunnelsAddress, newBlock, 8);
				RomManager.getInstance().copyBytes(columnAddress, newBlock + 8, 6);
				// The copied block points at its own column copy, e.g. newBlock 0x14200 gives
				// pointer 0x8208.
				RomManager.getInstance().writeWord(pointerAddress, 0x8000 | newBlock + 8 & 0x3fff);
			}
			else {
				RomManager.getInstance().copyBytes(columnAddress, newBlock, 6);
				RomManager.getInstance().writeWord(pointerAddress, 0x8000 | newBlock & 0x3fff);
			}
		}

		// Without a copy, the column is used only by this room and is changed in place.
		RomManager.getInstance().writeWord(wordAddress, newValue);
	}
	
	/**
	 * Counts tunnel rooms (descriptor byte 0 of 0 or 1) whose source word equals source, given in
	 * 0x8000 window form. Row 0 holds only rooms 3-6, as in isValid.
	 */
	private static int countTunnelReferences(int source) {
		int cnt = 0;
		
		for (int i = 0; i < 0x11; i++) {
			int k = 0x136f2 + 2 * i;
			
			for (int j = 0; j < 8; j++) {
				if (i == 0 && (j < 3 || j >= 7)) {
					continue;
				}
				
				int a = 0x10000 | (RomManager.getInstance().readWord(k)
						+ 8 * j) & 0x3fff;

				if (RomManager.getInstance().readByte(a + 0x0) >> 1 == 0x0 &&
						RomManager.getInstance().readWord(a + 0x1) == source) {
					++cnt;
				}
			}
		}
		
		return cnt;
	}
	
	/**
	 * Counts column pointers equal to source across the blocks of all tunnel rooms. A block used
	 * by several rooms is counted once per room, so a column in a shared block never counts as
	 * unshared.
	 */
	private static int countTunnelColumnReferences(int source) {
		int cnt = 0;
		
		for (int i = 0; i < 0x11; i++) {
			int k = 0x136f2 + 2 * i;
			
			for (int j = 0; j < 8; j++) {
				if (i == 0 && (j < 3 || j >= 7)) {
					continue;
				}
				
				int a = 0x10000 | (RomManager.getInstance().readWord(k)
						+ 8 * j) & 0x3fff;

				if (RomManager.getInstance().readByte(a + 0x0) >> 1 == 0x0) {
					int b = 0x10000 | RomManager.getInstance().readWord(a + 0x1) & 0x3fff;
					
					for (int l = 0; l < 4; l++) {
						int c = 0x10000 | (b + l * 2) & 0x3fff;
						
						if (RomManager.getInstance().readWord(c) == source) {
							cnt++;
						}
					}
				}
			}
		}
		
		return cnt;
	}
	
	// finds a tunnel block with the given four column pointers, returning its pointer
	private static int findTunnel(int[] blocks) {
		for (int i = 0; i < 17; i++) {
			int k = 0x136f2 + 2 * i;
			
			for (int j = 0; j < 8; j++) {
				if (i == 0 && (j < 3 || j >= 7)) {
					continue;
				}
				
				int a = 0x10000 | (RomManager.getInstance().readWord(k)
						+ 8 * j) & 0x3fff;

				if (RomManager.getInstance().readByte(a + 0x0) >> 1 == 0x0) {
					int match = 1;
					int b = 0x10000 | RomManager.getInstance().readWord(a + 0x1) & 0x3fff;
					
					for (int l = 0; l < 4 && match != 0; l++) {
						match = (blocks[l] == RomManager.getInstance().readWord(b + l * 2))?1:0;
					}
					
					if (match != 0) {
						// The stored source word is returned, so the result has the same form as
						// getSource.
						return RomManager.getInstance().readWord(a + 0x1);
					}
				}
			}
		}
		return -1;
	}
	
	// finds a tile column with the given three words, returning its pointer
	private static int findTunnelColumn(int[] columns) {
		for (int i = 0; i < 17; i++) {
			int k = 0x136f2 + 2 * i;
			
			for (int j = 0; j < 8; j++) {
				if (i == 0 && (j < 3 || j >= 7)) {
					continue;
				}
				
				int a = 0x10000 | (RomManager.getInstance().readWord(k)
						+ 8 * j) & 0x3fff;

				if (RomManager.getInstance().readByte(a + 0x0) >> 1 == 0x0) {
					int b = 0x10000 | RomManager.getInstance().readWord(a + 0x1) & 0x3fff;
					
					for (int l = 0; l < 4; l++) {
						int c = 0x10000 | RomManager.getInstance().readWord
								(0x10000 | b + 2 * l & 0x3fff) & 0x3fff;
							
						int match = 1;
						
						for (int m = 0; m < 3 && match != 0; m++) {
							match = (columns[m] == RomManager.getInstance().readWord(c + m * 2))?1:0;
						}
						
						if (match != 0) {
							// The first match wins, returned in 0x8000 window form.
							return 0x8000 | c & 0x3fff;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Retrieves the meta-tiles of this room.
	 * 
	 * @return list of meta-tiles
	 */
	public int[] getMetaTiles() {
		return metaTiles;
	}
	
	/**
	 * Returns the room's description as stored in ROM.
	 * 
	 * @return room description
	 */
	public int[] getRoomDescriptor() {
		final int[] descriptor = new int[8];
		RomManager.getInstance().readBytes(descriptor, address);
		
		return descriptor;
	}
	
	/**
	 * Checks whether this room is a tunnel.
	 *  
	 * @return {@code true} if this is a tunnel, else {@code false}
	 */
	public boolean isTunnel() {
		// A descriptor byte 0 of 0 or 1 marks a tunnel.
		if (RomManager.getInstance().readByte(address + 0x0) >> 1 == 0x0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Retrieves the size of this room in bytes.
	 * 
	 * @return size of this room in bytes
	 * @throws UnsupportedOperationException if this is a tunnel room
	 */
	public int getSize() {
		if (isTunnel())
			throw new UnsupportedOperationException();
		// A size of 0 means not yet known, also after decompressTo; the emulation fills it in.
		if (size == 0) {
			getVRAM();
		}
		return size;
	}

	private void setSource(int source) {
		RomManager.getInstance().writeWord(address + 1, source);
	}

	/**
	 * Retrieves the decompression source of this room.
	 * 
	 * @return decompression source address of this room
	 */
	public int getSource() {
		return RomManager.getInstance().readWord(address + 1);
	}
	
	/**
	 * Retrieves the room number of this room.
	 * 
	 * @return room number of this room
	 */
	public int getRoomNumber() {
		return RomManager.getInstance().readByte(address + 4);
	}

	/**
	 * Retrieves the list of tunnel pointers.
	 * 
	 * @return list of tunnel pointers
	 */
	public int[] getTunnelPointers() {
		final int[] pointers = new int[4];
		final int base = 0x10000 | this.getSource() & 0x3fff;
		for (int k = 0; k < pointers.length; k++) {
			pointers[k] = RomManager.getInstance().readWord(base + k * 2);
		}
		return pointers;
	}
	
	/**
	 * Checks whether this room is valid, i.e. whether it can be an actual room.
	 * 
	 * @return {@code true} if this room is valid, else {@code false}
	 */
	public boolean isValid() {
		// Row 0 holds only rooms at horizontal positions 3-6.
		if (verticalRoomNumber <= 0 && (horizontalRoomNumber < 3 || horizontalRoomNumber >= 7)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Makes this room the start room.
	 */
	public void makeStartRoom() {
		if (!isStartRoom()) {
			// The transaction is recorded before the start room bytes change; getVRAM overrides
			// the same bytes in its emulated copy.
			TransactionManager.getInstance().addTransactionObject(this, -1);
			// the old start room too, so that it is drawn again without the player
			TransactionManager.getInstance().addTransactionObject(((CyrenoDataModel) CyrenoEditorModel.getInstance().getDataModel())
					.getRooms()[getStartVerticalRoomNumber()][getStartHorizontalRoomNumber()], -1);
			RomManager.getInstance().writeByte(0x0de5, horizontalRoomNumber);
			RomManager.getInstance().writeByte(0x0ded, verticalRoomNumber);
		}
	}
		
	private boolean isStartRoom() {
		if (horizontalRoomNumber == getStartHorizontalRoomNumber()
				&& verticalRoomNumber == getStartVerticalRoomNumber()) {
			return true;
		}
		return false;
	}
	
	private static int getStartHorizontalRoomNumber() {
		return RomManager.getInstance().readByte(0x0de5);
	}
	
	private static int getStartVerticalRoomNumber() {
		return RomManager.getInstance().readByte(0x0ded);
	}
	
	/**
	 * Retrieves descriptor of the entity identified by the given index. In case of
	 * the Player Character in the start room this method retrieves the Player Character
	 * descriptor.
	 *  
	 * @param entityIndex entity identifier of an entity
	 * @return entity descriptor
	 */
	public int[] getEntityData(int entityIndex) {
		final int[] data = new int[32];
		// entitySources is filled only by getVRAM, which has to run first. Entity 0 in the start
		// room is the player, built from the start position, with byte 3 horizontal and byte 5
		// vertical. Bytes without a captured address stay 0.
		if (!isStartRoom() || entityIndex != 0) {
		for (int k = 0; k < data.length; k++) {
			if (entitySources[entityIndex][k] > 0) {
					data[k] = RomManager.getInstance().readByte(entitySources[entityIndex][k]);
			}
		}
		}
		else {
			data[0] = 1;
			data[3] = RomManager.getInstance().readByte(addressStartPositionHpos);
			data[5] = RomManager.getInstance().readByte(addressStartPositionVpos);
		}
		return data;
	}
	
	/**
	 * Retrieves the entity index represented by a pointer.
	 * 
	 * @param pointer pointer of an entity
	 * @return entity index
	 */
	public int getEntityIndex(int pointer) {
		// This reverses the listener's capture, e.g. a stored IX of 0xc340 gives entity 2.
		return (entityPointers[pointer & 0x3f] - 0xc300) / 32;
	}
	
	/**
	 * Moves the entity identified by the entity index to the specified position.
	 * 
	 * @param entityIndex identifier of a entity in an array of entities, or 0 for the Player Character
	 * @param x horizontal position
	 * @param y vertical position
	 */
	public void setEntityPosition(int entityIndex, int x, int y) {
		// Entity 0 always edits the player start position, whichever room this is. Positions are
		// cut to 8 bits and written only if they differ.
		if (entityIndex == 0) {
			if (RomManager.getInstance().readByte(addressStartPositionHpos) != (x & 0xff)
					|| RomManager.getInstance().readByte(addressStartPositionVpos) != (y & 0xff)) {
		    RomManager.getInstance().writeByte(addressStartPositionHpos, x & 0xff);
		    RomManager.getInstance().writeByte(addressStartPositionVpos, y & 0xff);
		}
		}
		else if (entitySources[entityIndex][0] > 0 &&
				entitySources[entityIndex][3] > 0 &&
				entitySources[entityIndex][5] > 0) {
			// Other entities need captured addresses for bytes 0, 3 and 5, the same check as in
			// startMovingEntity.
			if (RomManager.getInstance().readByte(entitySources[entityIndex][3]) != (x & 0xff)
					|| RomManager.getInstance().readByte(entitySources[entityIndex][5]) != (y & 0xff)) {
				RomManager.getInstance().writeByte(entitySources[entityIndex][3], x & 0xff);
				RomManager.getInstance().writeByte(entitySources[entityIndex][5], y & 0xff);
			}
		}			
	}
	
	/**
	 * Marks the entity identified by the entity index to be moved around.
	 * 
	 * @param entityIndex identifier of a entity in an array of entities, or 0 for the Player Character
	 */
	public void startMovingEntity(int entityIndex) {
		// Same conditions as setEntityPosition, so a transaction is recorded exactly when a move
		// can be written.
		if (entityIndex == 0) {
			TransactionManager.getInstance().addTransactionObject(this, entityIndex);
		}
		else if (entitySources[entityIndex][0] > 0 &&
				entitySources[entityIndex][3] > 0 &&
				entitySources[entityIndex][5] > 0) {
				TransactionManager.getInstance().addTransactionObject(this, entityIndex);
		}			
	}
	
	/**
	 * Checks whether the entity identified by the entity index is valid or not.
	 * 
	 * @param entityIndex identifier of an entity in an array of entities
	 * @return {@code true} if the entity is valid, else {@code false}
	 */
	public boolean isEntityValid(int entityIndex) {
		if (entityIndex == 0 || entityIndex > 0 && entitySources[entityIndex][0] > 0) {
			return true;
		}
		return false;
	}
	
	public int[] getCRAM() {
		return cram;
	}
	
	//
	/////////////////////////
	// ChangeListener support
	/////////////////////////
	//
	
	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeRoom");
	}
	
	@Override
	public final void fireChangeOccurred(Change change) {
		for (ChangeListener listener : listeners) {
			listener.changeOccurred(change);
		}
	}
	
	@Override
	public final void addChangeListener(ChangeListener listener) {
		// Duplicates are ignored and the newest listener is notified first.
		if (!listeners.contains(listener)) {
			listeners.addFirst(listener);
		}
	}
	
	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
}
