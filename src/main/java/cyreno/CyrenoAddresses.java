package cyreno;

/**
 * Constants for addresses used in Cyreno.
 */
public interface CyrenoAddresses {
	
	// Internal functions
	
	/** The address of the function to load tiles. */
	public static final int ADDRESS_LOAD_TILES 					= 0x0198;
	
	/** The address of the function to load 0xB name tables. */
	public static final int ADDRESS_LOAD_B_NAME_TABLE_ENTRIES	= 0x01bf;
	
	/** The address of the function to load name tables. */
	public static final int ADDRESS_LOAD_NAME_TABLE 			= 0x01f4;
	
	/** The address of the safe variant of the function to load name tables. */
	public static final int ADDRESS_LOAD_NAME_TABLE_SAFE 		= 0x0208;
	
	/** The address of the function to load name table chars using flags in A. */
	public static final int ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A	= 0x021e;
	
	/** The address of the function to load name table chars. */
	public static final int ADDRESS_LOAD_NAME_TABLE_CHARS		= 0x0221;
	
	/** The address of the safe variant of the function to load name table chars using flags in A. */
	public static final int ADDRESS_LOAD_NAME_TABLE_CHARS_FLAGS_A_SAFE	= 0x023b;
	
	/** The address of the safe variant of the function to load name table chars. */
	public static final int ADDRESS_LOAD_NAME_TABLE_CHARS_SAFE	= 0x023e;
	
	/** The address of the function to load one bpp tiles. */
	public static final int ADDRESS_LOAD_ONE_BPP 				= 0x025a;
	
	/** The address of the function to load 4bpp RLE tiles without disabling interrupts. */
	public static final int ADDRESS_LOAD_TILES_4BIT_RLE_NO_DI	= 0x03b6;
	
	/** The address of the function to decompress a name table. */
	public static final int ADDRESS_DECOMPRESS_NAME_TABLE 		= 0x0813;
	
	
	// Data locations
	
	/** Locations of palette descriptors. */
	public static final int[] ADDRESSES_PALETTE_DESCRIPTORS = {
			0x0fb0,
			0x0b08,
			0x1305,
			0x14bb,
			0x170c,
			0x172e,
			0x1b2e,
			0x1db6,
			0x246e,
			0x2490,
			0x27d0,
			0x72d4
			};
	
	/** Locations of palettes. */
	public static final int[] ADDRESSES_PALETTES = {
			0x1239,
			0x1212,
			0x121f,
			0x122c
			};

}
