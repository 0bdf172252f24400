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
import java.util.Arrays;

import javax.swing.SwingUtilities;

import mastersystem.Renderer;

import transactions.TransactionManager;

/**
 * Shows every meta tile of a meta tileset, 16 to a row, lets the user pick one and edits the
 * selected meta tile, or one sub-tile of it. A meta tile is a list of (tile low byte, flags) pairs,
 * sub-tile k at column k % (width / 8) and row k / (width / 8); flags: bit 0 = tile bit 8, bit 1 =
 * horizontal flip, bit 2 = vertical flip, bit 3 = palette, bit 4 = priority, bits 5-7 = the game's
 * attribute.
 */
@SuppressWarnings("serial")
public class MetaTilesetPanel extends ScalablePanel {

	private static final int COLUMNS = 16;

	private MetaTileset metaTileset;
	private Tileset tileset;
	private Palette palette;
	private int selected;
	private int subTile = -1;
	private boolean editRequested;
	private boolean selectUnusable;
	private boolean showTileAttributes;

	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			render();
		}
	};

	/**
	 * Creates a panel showing the meta tiles with the given tileset and palette; meta tile 0 is
	 * selected.
	 */
	public MetaTilesetPanel(MetaTileset metaTileset, Tileset tileset, Palette palette) {
		super(COLUMNS * metaTileset.getMetaTileWidth(),
				(metaTileset.getNumberOfMetaTiles() + COLUMNS - 1) / COLUMNS * metaTileset.getMetaTileHeight());
		setTileset(metaTileset, tileset, palette);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				final Point p = toImage(e.getPoint());
				if (p == null || !SwingUtilities.isLeftMouseButton(e))
					return;
				final int index = p.y / MetaTilesetPanel.this.metaTileset.getMetaTileHeight() * COLUMNS
						+ p.x / MetaTilesetPanel.this.metaTileset.getMetaTileWidth();
				if (index < MetaTilesetPanel.this.metaTileset.getNumberOfMetaTiles()
						&& (selectUnusable || MetaTilesetPanel.this.metaTileset.isUsable(index, MetaTilesetPanel.this.tileset))) {
					// The second press of a double-click asks to edit the meta tile's tiles.
					editRequested = e.getClickCount() == 2;
					setSelectedMetaTile(index);
					editRequested = false;
				}
			}
		});
	}

	/**
	 * Shows other data; does nothing when it is the data already shown.
	 */
	public void setTileset(MetaTileset metaTileset, Tileset tileset, Palette palette) {
		if (metaTileset == this.metaTileset && tileset == this.tileset && palette == this.palette)
			return;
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

	private void render() {
		final int[] vram = tileset.getVRAM();
		final Color[] colors = toColors(palette);
		final int[][] maps = metaTileset.getMetaTiles();
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		final int w = metaTileset.getMetaTileWidth(), h = metaTileset.getMetaTileHeight();
		for (int i = 0; i < maps.length; i++) {
			final int x0 = i % COLUMNS * w, y0 = i / COLUMNS * h;
			for (int k = 0; k < maps[i].length / 2; k++)
				Renderer.renderCharacter(vram, maps[i][2 * k] | maps[i][2 * k + 1] << 8, x0 + k % (w / 8) * 8, y0 + k / (w / 8) * 8, colors, g);
			if (!metaTileset.isUsable(i, tileset)) {
				// meta tiles whose tiles this tileset lacks are shaded
				g.setColor(new Color(0, 0, 0, 160));
				g.fillRect(x0, y0, w, h);
			}
		}
		g.dispose();
		repaint();
	}

	@Override
	protected void paintOverlay(Graphics2D g, float scale) {
		final int w = metaTileset.getMetaTileWidth(), h = metaTileset.getMetaTileHeight();
		if (showTileAttributes) {
			final int[][] maps = metaTileset.getMetaTiles();
			for (int i = 0; i < maps.length; i++)
				for (int k = 0; k < maps[i].length / 2; k++)
					paintAttribute(g, scale, maps[i][2 * k + 1], i % COLUMNS * w + k % (w / 8) * 8, i / COLUMNS * h + k / (w / 8) * 8);
		}
		if (selected >= 0)
			paintMarker(g, scale, selected % COLUMNS * w, selected / COLUMNS * h, w, h);
	}

	/**
	 * Lets the user pick meta tiles that the current tileset cannot show.
	 */
	public void setSelectUnusableEnabled(boolean enabled) {
		selectUnusable = enabled;
	}

	/**
	 * Selects a meta tile, with no sub-tile picked, and tells the action listeners.
	 */
	public void setSelectedMetaTile(int index) {
		selected = index;
		subTile = -1;
		repaint();
		fireActionPerformed();
	}

	/**
	 * The selected meta tile's index.
	 */
	public int getSelectedMetaTileIndex() {
		return selected;
	}

	/**
	 * The selected meta tile: (tile low byte, flags) pairs.
	 */
	public int[] getSelectedMetaTile() {
		return metaTileset.getMetaTile(selected);
	}

	/**
	 * True while the action listeners are told about a double-click on a meta tile.
	 */
	public boolean isEditRequested() {
		return editRequested;
	}

	/**
	 * Restricts the following edits to one sub-tile; negative means the whole meta tile.
	 */
	public void setSelectedMetaSubTile(int subTile) {
		this.subTile = subTile;
	}

	/**
	 * Sets the picked sub-tile to a VRAM tile number (0-511).
	 */
	public void setSubTile(int tile) {
		if (subTile < 0 || tile < 0)
			return;
		final int[] map = getSelectedMetaTile();
		map[2 * subTile] = tile & 0xFF;
		map[2 * subTile + 1] = (map[2 * subTile + 1] & ~1) | (tile >> 8 & 1);
		write(map);
	}

	/**
	 * Flips the picked sub-tile horizontally, or the whole meta tile with its columns mirrored.
	 */
	public void flipH() {
		flip(0x02, true);
	}

	/**
	 * Flips the picked sub-tile vertically, or the whole meta tile with its rows mirrored.
	 */
	public void flipV() {
		flip(0x04, false);
	}

	private void flip(int bit, boolean horizontal) {
		final int[] old = getSelectedMetaTile(), map = old.clone();
		final int columns = metaTileset.getMetaTileWidth() / 8, rows = map.length / 2 / columns;
		for (int k = 0; k < map.length / 2; k++) {
			if (subTile >= 0 && k != subTile)
				continue;
			// the sub-tile that lands on k
			final int from = subTile >= 0 ? k
					: horizontal ? k / columns * columns + columns - 1 - k % columns : (rows - 1 - k / columns) * columns + k % columns;
			map[2 * k] = old[2 * from];
			map[2 * k + 1] = old[2 * from + 1] ^ bit;
		}
		write(map);
	}

	/**
	 * Sets the palette bit (0 or 1) of the selection.
	 */
	public void setPalette(int palette) {
		setFlagBits(0x08, palette << 3);
	}

	/**
	 * Sets the priority (foreground) bit of the selection.
	 */
	public void setPriority(boolean priority) {
		setFlagBits(0x10, priority ? 0x10 : 0);
	}

	/**
	 * Sets the game's attribute (bits 5-7, given already shifted) of the selection.
	 */
	public void setFlags(int flags) {
		setFlagBits(0xE0, flags);
	}

	private void setFlagBits(int mask, int value) {
		final int[] map = getSelectedMetaTile();
		for (int k = 0; k < map.length / 2; k++)
			if (subTile < 0 || k == subTile)
				map[2 * k + 1] = (map[2 * k + 1] & ~mask) | value;
		write(map);
	}

	/** Writes the selected meta tile as one undo step, unless nothing changes. */
	private void write(final int[] map) {
		if (Arrays.equals(map, getSelectedMetaTile()))
			return;
		final int index = selected;
		TransactionManager.getInstance().runTransaction(() -> metaTileset.setMetaTile(index, map));
	}

	/**
	 * Copies the selected meta tile to the clipboard as one line of hexadecimal bytes.
	 */
	public void copySelectedMetaTileToClipboard() {
		setClipboardText(toHex(new int[][] { getSelectedMetaTile() }, 2));
	}

	/**
	 * Copies every meta tile to the clipboard, one line each.
	 */
	public void copyToClipboard() {
		setClipboardText(toHex(metaTileset.getMetaTiles(), 2));
	}

	private int[][] parse(int rows) {
		return parseHex(getClipboardText(), rows, metaTileset.getSizeOfMetaTile(), 0xFF);
	}

	/**
	 * True when the clipboard holds one meta tile.
	 */
	public boolean canPasteMetaTileFromClipboard() {
		return parse(1) != null;
	}

	/**
	 * True when the clipboard holds a whole meta tileset.
	 */
	public boolean canPasteFromClipboard() {
		return parse(metaTileset.getNumberOfMetaTiles()) != null;
	}

	/**
	 * Pastes one meta tile from the clipboard into the selected one.
	 */
	public void pasteMetaTileFromClipboard() {
		final int[][] map = parse(1);
		if (map != null)
			write(map[0]);
	}

	/**
	 * Pastes a whole meta tileset from the clipboard.
	 */
	public void pasteFromClipboard() {
		final int[][] maps = parse(metaTileset.getNumberOfMetaTiles());
		if (maps != null)
			TransactionManager.getInstance().runTransaction(() -> metaTileset.setMetaTiles(maps));
	}

	/**
	 * Shows the game's tile attributes over the meta tiles.
	 */
	public void setShowTileAttributes(boolean show) {
		showTileAttributes = show;
		repaint();
	}

	/**
	 * Whether the tile attributes are shown.
	 */
	public boolean isShowTileAttributes() {
		return showTileAttributes;
	}
}
