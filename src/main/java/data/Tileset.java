package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Tile blocks loaded into VRAM one after another, later blocks over earlier ones. Changes of the
 * blocks are passed on to the listeners with the VRAM tile number (0-511) as data.
 */
public class Tileset implements Changable {

    private final ArrayList<Tiles> blocks = new ArrayList<Tiles>();

    private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

    /**
     * Creates a tileset holding {@code tiles}.
     */
    public Tileset(Tiles tiles) {
        addTiles(tiles);
    }

    /**
     * Adds a block loaded after the ones already held.
     */
    public void addTiles(final Tiles tiles) {
        blocks.add(tiles);
        tiles.addChangeListener(new ChangeListener() {
            @Override
            public void changeOccurred(Change change) {
                // The block's data is a tile index within it; the block starts at VRAM tile
                // (destination & 0x3FFF) / 32.
                final int tile = change.getData(tiles);
                fireChangeOccurred(new Change(Collections.<Changable, Integer>singletonMap(Tileset.this,
                        tile < 0 ? -1 : (tiles.getDestination() & 0x3FFF) / 32 + tile), new int[0], new int[0],
                        new int[0]));
            }
        });
    }

    /**
     * Returns a 16 KB VRAM image holding each block's bytes at its destination.
     */
    public int[] getVRAM() {
        final int[] vram = new int[0x4000];
        for (Tiles tiles : blocks) {
            final int[] data = tiles.getData();
            for (int i = 0; i < data.length; i++) {
                vram[(tiles.getDestination() + i) & 0x3FFF] = data[i];
            }
        }
        return vram;
    }

    /**
     * True when a block covers all 32 bytes of VRAM tile {@code tile} (0-511).
     */
    public boolean contains(int tile) {
        for (Tiles tiles : blocks) {
            final int start = tiles.getDestination() & 0x3FFF;
            if (tile * 32 >= start && tile * 32 + 32 <= start + tiles.getLength()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the block that supplies VRAM byte {@code vramAddress} (the last one loaded there), or null.
     */
    public Tiles getTilesAt(int vramAddress) {
        for (int i = blocks.size() - 1; i >= 0; i--) {
            final int start = blocks.get(i).getDestination() & 0x3FFF;
            if ((vramAddress & 0x3FFF) >= start && (vramAddress & 0x3FFF) < start + blocks.get(i).getLength()) {
                return blocks.get(i);
            }
        }
        return null;
    }

    @Override
    public final String getChangeName() {
        return TextProvider.get("ChangeTileset");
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

    @Override
    public String toString() {
        final StringBuilder name = new StringBuilder();
        for (Tiles tiles : blocks) {
            name.append(name.length() > 0 ? " + " : "").append(tiles);
        }
        return name.toString();
    }
}
