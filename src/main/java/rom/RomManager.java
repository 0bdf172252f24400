package rom;

import java.util.Arrays;

import transactions.TransactionManager;

/**
 * Holds the ROM image as unsigned bytes at absolute offsets; words are little-endian. Every byte
 * write goes through {@link #set(int, int)}, which tells the {@link TransactionManager} the old byte.
 */
public class RomManager {

	private static final RomManager INSTANCE = new RomManager();

	private static final int BANK_SIZE = 0x4000;

	private byte[] rom = new byte[0];

	/**
	 * @return the ROM manager
	 */
	public static RomManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Replaces the whole image.
	 * 
	 * @param image the ROM file's bytes (copied)
	 */
	public void load(byte[] image) {
		rom = image.clone();
	}

	/**
	 * @return a copy of the image, for saving
	 */
	public byte[] toByteArray() {
		return rom.clone();
	}

	/**
	 * Grows the image; the new bytes are 0xFF. Not recorded for undo.
	 * 
	 * @param newLength the new length in bytes
	 */
	public void expand(int newLength) {
		int oldLength = rom.length;
		rom = Arrays.copyOf(rom, newLength);
		Arrays.fill(rom, oldLength, newLength, (byte) 0xFF);
	}

	/** The one place where bytes are written. */
	private int set(int address, int value) {
		int old = rom[address] & 0xFF;
		TransactionManager.getInstance().recordWrite(address, old);
		rom[address] = (byte) value;
		return old;
	}

	/** @return the ROM length in bytes */
	public int getRomLength() {
		return rom.length;
	}

	/** @return the unsigned byte at the offset */
	public int readByte(int address) {
		return rom[address] & 0xFF;
	}

	/** @return the little-endian word at the offset */
	public int readWord(int address) {
		return readByte(address) | readByte(address + 1) << 8;
	}

	/**
	 * Writes the low 8 bits of {@code value}.
	 * 
	 * @return the byte there before
	 */
	public int writeByte(int address, int value) {
		return set(address, value & 0xFF);
	}

	/** Writes a little-endian word. */
	public void writeWord(int address, int value) {
		writeByte(address, value);
		writeByte(address + 1, value >> 8);
	}

	/**
	 * Fills {@code buffer} with {@code buffer.length} bytes from the offset.
	 * 
	 * @return {@code buffer}
	 */
	public int[] readBytes(int[] buffer, int address) {
		copyFromROM(address, buffer, 0, buffer.length);
		return buffer;
	}

	/** Writes all of {@code data} from the offset on. */
	public void writeBytes(int[] data, int address) {
		copyToROM(data, 0, address, data.length);
	}

	/** Sets the bytes from {@code start} up to {@code endExclusive} to {@code value}. */
	public void fill(int start, int endExclusive, int value) {
		for (int a = start; a < endExclusive; a++) {
			writeByte(a, value);
		}
	}

	/** Copies {@code length} ROM bytes; the ranges may overlap. */
	public void copyBytes(int srcAddress, int dstAddress, int length) {
		writeBytes(readBytes(new int[length], srcAddress), dstAddress);
	}

	/** Like {@code System.arraycopy} from {@code src} into the ROM. */
	public void copyToROM(int[] src, int srcPos, int romAddress, int length) {
		for (int i = 0; i < length; i++) {
			writeByte(romAddress + i, src[srcPos + i]);
		}
	}

	/** Like {@code System.arraycopy} from the ROM into {@code dest}. */
	public void copyFromROM(int romPos, int[] dest, int destPos, int length) {
		for (int i = 0; i < length; i++) {
			dest[destPos + i] = rom[romPos + i] & 0xFF;
		}
	}

	/** Flips the bits of {@code mask} in the byte at the offset. */
	public void flipBitInByte(int address, int mask) {
		writeByte(address, readByte(address) ^ mask);
	}

	/**
	 * Maps a bank into slot 2 of a CPU address space: bank {@code bank & 0x3F}, modulo the bank
	 * count, goes to 0x8000-0xBFFF, and {@code bank} itself to {@code memory[0xFFFF]}, the paging
	 * register the game wrote.
	 */
	public void loadBank2(int[] memory, int bank) {
		int banks = Math.max(1, rom.length / BANK_SIZE);
		copyFromROM((bank & 0x3F) % banks * BANK_SIZE, memory, 0x8000, BANK_SIZE);
		memory[0xFFFF] = bank;
	}

	/**
	 * @return the ROM offset of a CPU address while {@code bank} is in slot 2: addresses below
	 *         0x8000 unchanged, others {@code bank * 0x4000 + (address & 0x3FFF)}
	 */
	public static int RESOLVE_ADDRESS(int address, int bank) {
		return address < 0x8000 ? address : bank * BANK_SIZE + (address & 0x3FFF);
	}

	/** @return the word at a CPU address while {@code bank} is in slot 2 */
	public int READ_WORD(int address, int bank) {
		return readWord(RESOLVE_ADDRESS(address, bank));
	}

	/**
	 * The same members as static methods, on the one instance.
	 */
	public static class StaticAccess {

		public static int getRomLength() {
			return INSTANCE.getRomLength();
		}

		public static int readByte(int address) {
			return INSTANCE.readByte(address);
		}

		public static int readWord(int address) {
			return INSTANCE.readWord(address);
		}

		public static int writeByte(int address, int value) {
			return INSTANCE.writeByte(address, value);
		}

		public static void writeWord(int address, int value) {
			INSTANCE.writeWord(address, value);
		}

		public static int[] readBytes(int[] buffer, int address) {
			return INSTANCE.readBytes(buffer, address);
		}

		public static void writeBytes(int[] data, int address) {
			INSTANCE.writeBytes(data, address);
		}

		public static void fill(int start, int endExclusive, int value) {
			INSTANCE.fill(start, endExclusive, value);
		}

		public static void copyBytes(int src, int dst, int length) {
			INSTANCE.copyBytes(src, dst, length);
		}

		public static void copyToROM(int[] src, int srcPos, int romAddress, int length) {
			INSTANCE.copyToROM(src, srcPos, romAddress, length);
		}

		public static void copyFromROM(int romPos, int[] dest, int destPos, int length) {
			INSTANCE.copyFromROM(romPos, dest, destPos, length);
		}

		public static void flipBitInByte(int address, int mask) {
			INSTANCE.flipBitInByte(address, mask);
		}

		public static void loadBank2(int[] memory, int bank) {
			INSTANCE.loadBank2(memory, bank);
		}

		public static int READ_WORD(int address, int bank) {
			return INSTANCE.READ_WORD(address, bank);
		}
	}
}
