package cyreno.data;

import data.Palette;

import rom.RomManager;

/**
 * This class provides access to a palette that begins with a two-byte header.
 * The first byte of the header is an offset and the second byte is the size of
 * the palette. The color values follow the header, starting at the given offset.
 * 
 * @see Palette
 */
public class PaletteDescriptor extends Palette {
	
	/**
	 * Constructor for this class.
	 * 
	 * @param address address of the palette header
	 */
	public PaletteDescriptor(int address) {
		super(address, 0);
	}
	
	@Override
	protected int getColorAddress(final int index) {
		// Color i sits after the two header bytes plus the header's offset, e.g. a header at 0x100
		// with offset 3 puts color 0 at 0x105.
		final int offset = index + getOffset();
		
		return getDataAddress() + offset;
	}
	
	@Override
	public int getSize() {
		// The size is read from ROM on every call, so it follows edits to the header.
		return RomManager.StaticAccess.readByte(getHeaderAddress() + 1);
	}
	
	private int getOffset() {
		return RomManager.StaticAccess.readByte(getHeaderAddress());
	}
	
	private int getHeaderAddress() {
		return getAddress();
	}
	
	private int getDataAddress() {
		return getHeaderAddress() + 2;
	}
}
