package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

/**
 * Set of meta tiles: blocks of 8x8 sub-tiles, each sub-tile stored as a tile byte and a flags byte
 * (flags bit 0 = tile bit 8), row by row. A game's subclass says where they lie in the ROM.
 */
public abstract class MetaTileset implements Changable {

    private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

    /**
     * Returns the width of a meta tile in pixels.
     */
    public abstract int getMetaTileWidth();

    /**
     * Returns the height of a meta tile in pixels.
     */
    public abstract int getMetaTileHeight();

    /**
     * Returns the number of meta tiles.
     */
    public abstract int getNumberOfMetaTiles();

    /**
     * Returns the number of bytes of a meta tile: two per 8x8 sub-tile.
     */
    public int getSizeOfMetaTile() {
        return (getMetaTileWidth() / 8) * (getMetaTileHeight() / 8) * 2;
    }

    /**
     * Returns the ROM address of the meta tile data.
     */
    public abstract int getSource();

    /**
     * Returns the bytes of every meta tile.
     */
    public abstract int[][] getMetaTiles();

    /**
     * Writes the bytes of every meta tile in one change.
     */
    public abstract void setMetaTiles(int[][] tiles);

    /**
     * Returns the getSizeOfMetaTile() bytes of meta tile {@code index}.
     */
    public abstract int[] getMetaTile(int index);

    /**
     * Writes the bytes of meta tile {@code index}.
     */
    public abstract void setMetaTile(int index, int[] metaTile);

    /**
     * Returns the ROM address of meta tile {@code index}.
     */
    protected abstract int getMetaTileAddress(int index);

    /**
     * Returns the ROM address of the tile byte of sub-tile {@code subTile} of meta tile {@code index}.
     */
    protected abstract int getMetaTileSubTileAddress(int index, int subTile);

    /**
     * Returns the ROM address of the flags byte of sub-tile {@code subTile} of meta tile {@code index}.
     */
    protected abstract int getMetaTileSubTileFlagsAddress(int index, int subTile);

    /**
     * True when meta tile {@code index} may be edited.
     */
    public abstract boolean isValid(int index);

    /**
     * True when every tile of meta tile {@code index} is in {@code tileset}.
     */
    public abstract boolean isUsable(int index, Tileset tileset);

    /**
     * Prepares the meta tiles for writing; false when they cannot be written.
     */
    protected abstract boolean ensureModifiable();

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangeMetatileset");
    }

    @Override
    public final void fireChangeOccurred(Change change) {
        for (ChangeListener listener : listeners) {
            listener.changeOccurred(change);
        }
    }

    @Override
    public final void addChangeListener(ChangeListener listener) {
        // Duplicates are ignored, and the newest listener is notified first.
        if (listeners.contains(listener) == false) {
            listeners.addFirst(listener);
        }
    }

    @Override
    public final void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
}
