package panels;

import changes.Change;
import changes.ChangeListener;

import data.CompressedNameTable;
import data.NameTable;
import data.Palette;
import data.Tileset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import mastersystem.Renderer;

import transactions.TransactionManager;

/**
 * Shows a name table with the patterns of a tileset; a click selects a cell (index = row * width +
 * column), which the edits then change.
 */
@SuppressWarnings("serial")
public class NameTablePanel extends ScalablePanel {

	private NameTable nameTable;
	private Tileset tileset;
	private Palette palette;
	private int selected;

	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			render();
			// the controls follow the selected cell's new value (after undo, too)
			fireActionPerformed();
		}
	};

	/**
	 * Creates a panel showing the name table.
	 */
	public NameTablePanel(NameTable nameTable, Tileset tileset, Palette palette) {
		super(8, 8);
		setNameTable(nameTable, tileset, palette);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				final Point p = toImage(e.getPoint());
				if (p != null)
					setSelectedTile(p.y / 8 * NameTablePanel.this.nameTable.getWidth() + p.x / 8);
			}
		});
	}

	/**
	 * Shows another name table, tileset and palette.
	 */
	public void setNameTable(NameTable nameTable, Tileset tileset, Palette palette) {
		if (this.nameTable != null) {
			this.nameTable.removeChangeListener(changeListener);
			this.tileset.removeChangeListener(changeListener);
			this.palette.removeChangeListener(changeListener);
		}
		this.nameTable = nameTable;
		this.tileset = tileset;
		this.palette = palette;
		nameTable.addChangeListener(changeListener);
		tileset.addChangeListener(changeListener);
		palette.addChangeListener(changeListener);
		image = new BufferedImage(Math.max(1, nameTable.getWidth()) * 8, Math.max(1, nameTable.getHeight()) * 8, BufferedImage.TYPE_INT_RGB);
		render();
		revalidate();
	}

	private void render() {
		// the table's own run gives the entries (and refreshes a compressed table's copy)
		final int[] entries = nameTable.getVRAM();
		final int[] vram = tileset.getVRAM();
		final Color[] colors = toColors(palette);
		final Graphics2D g = image.createGraphics();
		for (int y = 0; y < nameTable.getHeight(); y++)
			for (int x = 0; x < nameTable.getWidth(); x++) {
				final int a = nameTable.getDestination() + y * 64 + x * 2;
				Renderer.renderCharacter(vram, entries[a] | entries[a + 1] << 8, x * 8, y * 8, colors, g);
			}
		g.dispose();
		repaint();
	}

	@Override
	protected void paintOverlay(Graphics2D g, float scale) {
		paintMarker(g, scale, selected % nameTable.getWidth() * 8, selected / nameTable.getWidth() * 8, 8, 8);
	}

	/**
	 * Selects a cell and tells the action listeners.
	 */
	public void setSelectedTile(int cell) {
		selected = cell;
		repaint();
		fireActionPerformed();
	}

	/**
	 * The selected cell's {tile low byte, flags}.
	 */
	public int[] getSelectedTile() {
		return nameTable.getTile(selected);
	}

	/** Runs one edit of the table as an undo step. */
	private void edit(Runnable r) {
		TransactionManager.getInstance().runTransaction(r);
	}

	/**
	 * Sets the selected cell's tile (the table takes tiles 0-255).
	 */
	public void setTile(final int tile) {
		edit(() -> nameTable.setTile(selected, tile));
	}

	/**
	 * Flips the selected cell horizontally.
	 */
	public void flipH() {
		edit(() -> nameTable.flipH(selected));
	}

	/**
	 * Flips the selected cell vertically.
	 */
	public void flipV() {
		edit(() -> nameTable.flipV(selected));
	}

	/**
	 * Sets the selected cell's palette (0 or 1).
	 */
	public void setPalette(final int palette) {
		edit(() -> nameTable.setPalette(selected, palette));
	}

	/**
	 * Sets the selected cell's priority.
	 */
	public void setPriority(final boolean priority) {
		edit(() -> nameTable.setPriority(selected, priority));
	}

	/**
	 * Sets the selected cell's game attribute (bits 5-7, given already shifted).
	 */
	public void setFlags(final int flags) {
		edit(() -> nameTable.setFlags(selected, flags));
	}

	/** Whether each entry has its own flags byte (a compressed table has a flags plane). */
	private boolean hasFlags() {
		return !nameTable.isFlagsFixed() || nameTable instanceof CompressedNameTable;
	}

	/**
	 * Copies the table to the clipboard: a line a row of hexadecimal entries, tile | (flag bits
	 * 0-4) << 8.
	 */
	public void copyToClipboard() {
		final int[][] values = new int[nameTable.getHeight()][nameTable.getWidth()];
		for (int y = 0; y < values.length; y++)
			for (int x = 0; x < values[y].length; x++) {
				final int[] t = nameTable.getTile(y * values[y].length + x);
				values[y][x] = hasFlags() ? t[0] | (t[1] & 0x1F) << 8 : t[0];
			}
		setClipboardText(toHex(values, 4));
	}

	private int[][] parse() {
		return parseHex(getClipboardText(), nameTable.getHeight(), nameTable.getWidth(), 0x1FFF);
	}

	/**
	 * True when the clipboard holds a table of this table's size.
	 */
	public boolean canPasteFromClipboard() {
		return parse() != null;
	}

	/**
	 * Pastes a table of this table's size from the clipboard; the game attributes are kept.
	 */
	public void pasteFromClipboard() {
		final int[][] values = parse();
		if (values == null)
			return;
		edit(() -> {
			if (hasFlags())
				nameTable.setTiles(values);
			else
				// one byte an entry: only the tile bytes
				for (int y = 0; y < values.length; y++)
					for (int x = 0; x < values[y].length; x++)
						nameTable.setTile(y * values[y].length + x, values[y][x] & 0xFF);
		});
	}
}
