package cyreno.data;

import data.MetaTileset;
import data.Tileset;

import rom.RomManager;

import transactions.TransactionManager;

import cyreno.CyrenoEditorModel;

/**
 * This class provides access to elements in a meta-tileset of data in Cyreno.
 * 
 * <p>The meta-tiles are referenced by a list of pointers, so they can be located
 * in a non-contiguous string of data.</p>
 * 
 * <p>On its own, a meta-tileset does not self-contain pixel descriptors of tiles referenced
 * by the meta-tileset.</p>
 * 
 * <p>Only meta-tiles whose tile descriptors all identify a tile with an index of at
 * least 256 are considered valid.</p>
 */
public class CyrenoMetaTileset extends MetaTileset {
	
	private final int address;
	
	/**
	 * All pointers and meta-tiles are resolved in bank 4.
	 */
	private int bank = 4;
	
	/**
	 * Constructor for this class.
	 * 
	 * @param address address of list of meta-tile references
	 */
	public CyrenoMetaTileset(final int address) {
		this.address = address;
	}
	
	private int getBank() {
		return bank;
	}
	
	public int getAddress() {
		return 0x8000 | address & 0x3fff;
	}
	
	@Override
	public int getMetaTileWidth() {
		return 16;
	}
	
	@Override
	public int getMetaTileHeight() {
		return 32;
	}
	
	@Override
	public int getNumberOfMetaTiles() {
		// 112 meta-tiles of 16 by 32 pixels.
		return 7 * 16;
	}
	
	@Override
	public void setMetaTiles(final int[][] tiles) {
		// Input of the wrong shape is ignored without notice.
		if (tiles.length != getNumberOfMetaTiles() || tiles[0].length != getSizeOfMetaTile()) {
			return;
		}
		
		// ensureModifiable may move the meta-tilesets, so addresses are computed only after it
		// succeeds; the transaction is added before any write.
		if (!ensureModifiable()) {
			return;
		}
		
		TransactionManager.getInstance().addTransactionObject(this, -1);
		
		for (int i = 0; i < tiles.length; i++) {
			// Invalid meta-tiles are skipped, so their ROM bytes stay as they were.
			if (isValid(i)) {
				RomManager.StaticAccess.writeBytes(tiles[i], getMetaTileAddress(i));				
			}
		}
	}
	
	@Override
	public int getSource() {
		return RomManager.RESOLVE_ADDRESS(RomManager.StaticAccess.readWord(address), getBank());
	}
	
	@Override
	public int[][] getMetaTiles() {
		final int[][] tiles = new int[getNumberOfMetaTiles()][getSizeOfMetaTile()];
		for (int i = 0; i < tiles.length; i++) {
			// Invalid entries are left at their default of 0.
			if (isValid(i)) {
				RomManager.StaticAccess.readBytes(tiles[i], getMetaTileAddress(i));
			}
		}
		return tiles;
	}
	
	@Override
	public void setMetaTile(final int index, final int[] metaTile) {
		if (metaTile.length != getSizeOfMetaTile()) {
			return;
		}

		if (!ensureModifiable()) {
			return;
		}
		
		// The transaction is recorded even when the index is invalid and nothing is written.
		TransactionManager.getInstance().addTransactionObject(this, index);

		if (isValid(index)) {
			RomManager.StaticAccess.writeBytes(metaTile, getMetaTileAddress(index));
		}
	}
	
	@Override
	public int[] getMetaTile(final int index) {
		// Unlike the setters, this reads any index, valid or not.
		return RomManager.StaticAccess.readBytes(new int[getSizeOfMetaTile()], getMetaTileAddress(index));
	}
	
	@Override
	protected int getMetaTileAddress(final int index) {
		// Entry i of the pointer table is the word at address + 2i, resolved in the same bank as
		// the meta-tile it points to.
		return RomManager.RESOLVE_ADDRESS( RomManager.getInstance().READ_WORD(address + 2 * index, getBank()), getBank());
	}
	
	@Override
	protected int getMetaTileSubTileAddress(final int index, final int subTile) {
		// Each sub-tile takes two bytes: the low tile index byte followed by its flags.
		return getMetaTileAddress(index) + 2 * subTile;
	}
	
	@Override
	protected int getMetaTileSubTileFlagsAddress(final int index, final int subTile) {
		return getMetaTileSubTileAddress(index, subTile) + 1;
	}
	
	/**
	 * Checks whether the meta-tile identified by {@code index} is valid. At the moment only
	 * those meta-tiles are valid whose tile descriptors all identify tiles with an index
	 * of at least 256.
	 * 
	 * @param index identifier of a meta-tile
	 * @return {@code true} if the meta-tile is valid, else {@code false} 
	 */
	@Override
	public boolean isValid(final int index) {
		final int[] metaTile = getMetaTile(index);
		for (int k = 0; k < metaTile.length; k += 2) {
			// Bit 0 of the flags is bit 8 of the tile index, e.g. bytes 0x10, 0x01 give tile 0x110
			// = 272, which passes.
			if (((metaTile[k + 1] & 1) << 8 | metaTile[k]) < 256) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks whether the meta-tile identified by {@code index} is usable for the
	 * specified tile set. 
	 * 
	 * @param index identifier of a meta-tile
	 * @param tileset a {@code Tileset}
	 * @return {@code true} if the meta-tile is usable, else {@code false} 
	 */
	@Override
	public boolean isUsable(final int index, final Tileset tileset) {
		final int[] metaTile = getMetaTile(index);
		for (int k = 0; k < metaTile.length; k += 2) {
			// Uses the same 9-bit tile index as isValid.
			if (!tileset.contains((metaTile[k + 1] & 1) << 8 | metaTile[k])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Ensures that the meta-tileset can be modified.
	 * 
	 * @return {@code true} if the meta-tileset can be modified, else {@code false}
	 */
	@Override
	protected boolean ensureModifiable() {
		return CyrenoEditorModel.moveMetaTilesets();
	}
}
