package editormodels;

import data.CompressedTiles;
import data.TextData;
import data.Tiles;

import hacks.Hack;

/**
 * The game's data as read from the ROM image held by the RomManager.
 */
public interface GameDataModel {

	/** @return the hacks offered for the game */
	Hack[] getHacks();

	/** Reads every piece of data from the ROM image. */
	void parseData();

	/** @return every tile block */
	Tiles[] getTiles();

	/** @return the game's texts */
	TextData getTextData();

	/** @return whether a tile can be added to the given block */
	boolean canAddTileToTileset(Tiles tiles);

	/** Adds a tile to the given block. */
	void addTileToTileset(Tiles tiles);

	/** Removes a tile from the given block. */
	void removeTileFromTileset(Tiles tiles);

	/** Writes the block's new source address where the game reads it. */
	void updateTilesSource(CompressedTiles tiles);

	/** @return the new address of the data, or -1 when no space can be made */
	int makeSpace(int address, int size);

	/** Called before the ROM image is saved. */
	void prepareSave();

	/** Prints the palettes and tile blocks to standard output. */
	void printResources();

	/** @return the VRAM address of the sprite attribute table */
	int getSpriteAttributeTableAddress();
}
