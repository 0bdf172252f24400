/*
 * Shows one meta tile enlarged, drawn from a tileset's patterns and palette, and tracks which 8x8
 * sub-tile the user has picked. setMetaTileset moves the shared change listener from the old data
 * to the new, and any change in the three data objects re-renders the image. A mouse press maps
 * the point to an image pixel, then to a sub-tile index, toggles the pick and tells the action
 * listeners.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.MetaTileset;
import data.Palette;
import data.Tileset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import mastersystem.Renderer;

/**
 * Shows one meta tile enlarged; a click picks one of its sub-tiles, a second click on it unpicks
 * it.
 */
@SuppressWarnings("serial")
public class MetaTilePanel extends ScalablePanel {

	private MetaTileset metaTileset;
	private Tileset tileset;
	private Palette palette;
	private int index;
	private int selected = -1;

	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			render();
		}
	};

	/**
	 * Creates a panel showing meta tile {@code metaTileIndex}.
	 */
	public MetaTilePanel(int metaTileIndex, MetaTileset metaTileset, Tileset tileset, Palette palette) {
		// The image is the meta tile at scale 1, so its width / 8 gives the sub-tile columns used
		// by clicks, rendering and the marker.
		super(metaTileset.getMetaTileWidth(), metaTileset.getMetaTileHeight());
		setPreferredScale(4);
		// Set before setMetaTileset, which renders with it.
		index = metaTileIndex;
		setMetaTileset(metaTileset, tileset, palette);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				final Point p = toImage(e.getPoint());
				if (p != null) {
					// Example: a 16-pixel-wide meta tile has 2 columns, so pixel (11, 3) gives 0 *
					// 2 + 1 = 1.
					final int k = p.y / 8 * (image.getWidth() / 8) + p.x / 8;
					selected = k == selected ? -1 : k;
					repaint();
					fireActionPerformed();
				}
			}
		});
	}

	/**
	 * Shows the meta tile with other data.
	 */
	public void setMetaTileset(MetaTileset metaTileset, Tileset tileset, Palette palette) {
		// All three references are set together, so checking one covers them all.
		if (this.metaTileset != null) {
			this.metaTileset.removeChangeListener(changeListener);
			this.tileset.removeChangeListener(changeListener);
			this.palette.removeChangeListener(changeListener);
		}
		this.metaTileset = metaTileset;
		this.tileset = tileset;
		this.palette = palette;
		metaTileset.addChangeListener(changeListener);
		tileset.addChangeListener(changeListener);
		palette.addChangeListener(changeListener);
		render();
	}

	/**
	 * Shows another meta tile, with no sub-tile picked.
	 */
	public void setMetaTile(int index) {
		this.index = index;
		selected = -1;
		render();
	}

	/**
	 * The picked sub-tile (row * columns + column), or -1.
	 */
	public int getSelectedTile() {
		return selected;
	}

	private void render() {
		final int[] vram = tileset.getVRAM();
		final Color[] colors = toColors(palette);
		final int[] map = metaTileset.getMetaTile(index);
		final Graphics2D g = image.createGraphics();
		// Each pair becomes a 16-bit entry, flags as the high byte; sub-tile 3 of 2 columns lands
		// at (8, 8).
		for (int k = 0; k < map.length / 2; k++)
			Renderer.renderCharacter(vram, map[2 * k] | map[2 * k + 1] << 8, k % (image.getWidth() / 8) * 8, k / (image.getWidth() / 8) * 8, colors, g);
		g.dispose();
		repaint();
	}

	@Override
	protected void paintOverlay(Graphics2D g, float scale) {
		if (selected >= 0)
			paintMarker(g, scale, selected % (image.getWidth() / 8) * 8, selected / (image.getWidth() / 8) * 8, 8, 8);
	}
}
