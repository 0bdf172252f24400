package cyreno.data;

import editor.Z80Factory;

import mastersystem.Z80;

import rom.RomManager;

/**
 * This class provides access to a tunnel block in ROM.
 */
public class TunnelBlock {
	
	private final int address;
	
	/**
	 * Constructor for this class.
	 * 
	 * @param address source address of this tunnel block
	 */
	public TunnelBlock(final int address) {
		this.address = address;
	}
	
	/**
	 * Retrieves a name table for the entirety of the block.
	 * 
	 * @return a name table representing the block
	 */
	public int[] getNameTable() {
		int[] memory = new int[0x10000];
		RomManager.getInstance().copyFromROM(0x0, memory, 0x0, 0x8000);
		// address is absolute: its bank is address / 0x4000, and the decoder gets the same offset
		// in the 0x8000 window.
		RomManager.getInstance().loadBank2(memory, address / 0x4000);
		Z80 cpu = Z80Factory.create(memory);
		// The output is read back from 0xd000, where DE points.
		cpu.setDE(0xd000);
		cpu.setHL(0x8000 | address & 0x3fff);
		cpu.setAF(0x0800);
		cpu.execute(0x4163);
		int[] nameTable = new int[16*8];
		// The buffer has 64-byte rows, and only the first 16 bytes of each of 8 rows are kept,
		// e.g. row 1, col 2 copies source 68-69 to 20-21.
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				int destIndex = row << 4 | col << 1;
				int srcIndex = row << 6 | col << 1;
				nameTable[destIndex] = memory[0xd000 + srcIndex];
				nameTable[destIndex + 1] = memory[0xd000 + srcIndex + 1];
			}
		}
		return nameTable;
	}
	
	/**
	 * Returns the pointer to this tunnel block's data as the game's tunnel columns store it: its
	 * offset in the bank, in the 0x8000 window.
	 * 
	 * @return the pointer to the data in the 0x8000 window
	 */
	public int getAddress() {
		return 0x8000 | address & 0x3fff;
	}
	
	protected void loadBank(final int[] rom, final int[] memory, final int bank) {
		memory[0xffff] = bank;
		// Only the low 6 bits choose the bank; the value written to 0xffff is unmasked.
		System.arraycopy(rom, (bank & 0x3f) * 0x4000, memory, 0x8000, 0x4000);
	}
}
