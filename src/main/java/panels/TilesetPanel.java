package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tileset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import mastersystem.Renderer;

/**
 * Shows the 512 VRAM tiles of a tileset, 32 to a row; while selection is enabled a click picks a
 * tile by its VRAM tile number.
 */
@SuppressWarnings("serial")
public class TilesetPanel extends ScalablePanel {

	private Tileset tileset;
	private Palette palette;
	private int selected = -1;
	private boolean selectionEnabled;
	private int attributes;

	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			render();
		}
	};

	/**
	 * Creates a panel showing the tileset's tiles with the palette.
	 */
	public TilesetPanel(Tileset tileset, Palette palette) {
		super(256, 128);
		setTileset(tileset, palette);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				final Point p = toImage(e.getPoint());
				if (p != null && selectionEnabled) {
					selected = p.y / 8 * 32 + p.x / 8;
					repaint();
					fireActionPerformed();
				}
			}
		});
	}

	/**
	 * Shows another tileset and palette.
	 */
	public void setTileset(Tileset tileset, Palette palette) {
		if (this.tileset != null) {
			this.tileset.removeChangeListener(changeListener);
			this.palette.removeChangeListener(changeListener);
		}
		this.tileset = tileset;
		this.palette = palette;
		tileset.addChangeListener(changeListener);
		palette.addChangeListener(changeListener);
		render();
	}

	/**
	 * Sets the flags byte the tiles are shown with: bit 3 = second palette row, bits 5-7 = the
	 * game's attribute drawn over them.
	 */
	public void setAttributes(int attributes) {
		this.attributes = attributes;
		render();
	}

	private void render() {
		final int[] vram = tileset.getVRAM();
		final Color[] colors = toColors(palette);
		final Graphics2D g = image.createGraphics();
		for (int tile = 0; tile < 512; tile++)
			Renderer.renderCharacter(vram, tile | (attributes & 0x08) << 8, tile % 32 * 8, tile / 32 * 8, colors, g);
		g.dispose();
		repaint();
	}

	@Override
	protected void paintOverlay(Graphics2D g, float scale) {
		for (int tile = 0; tile < 512 && (attributes & 0xE0) != 0; tile++)
			paintAttribute(g, scale, attributes, tile % 32 * 8, tile / 32 * 8);
		if (selected >= 0)
			paintMarker(g, scale, selected % 32 * 8, selected / 32 * 8, 8, 8);
	}

	/**
	 * Marks a tile (VRAM tile number, -1 for none) without telling the listeners.
	 */
	public void setSelectedTile(int tile) {
		selected = tile;
		repaint();
	}

	/**
	 * The picked VRAM tile number, or -1.
	 */
	public int getSelectedTile() {
		return selected;
	}

	/**
	 * Enables picking tiles with the mouse.
	 */
	public void setSelectionEnabled(boolean enabled) {
		selectionEnabled = enabled;
	}
}
