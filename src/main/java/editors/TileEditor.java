package editors;

import changes.ChangeListener;
import changes.UndoRedoManager;

import common.ComponentWrapper;
import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.Tiles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import mastersystem.Renderer;

import transactions.TransactionManager;

/**
 * Editor dialog for tiles: a grid of tiles of one block drawn enlarged with one row of a palette,
 * whose pixels are painted with the chosen colour (left button) or picked (right button). The
 * block's overview on the right moves the grid to other tiles. Tiles are copied and pasted as
 * 32 hex bytes each.
 */
public class TileEditor extends JDialog {
	/**
	 * The single shared dialog, kept until destroy() (package visible for the tests).
	 */
	static TileEditor editor;

	private Tiles[] tiles;
	private Palette[] palettes;
	/** Tile numbers within the block shown as the grid, rows x columns. */
	private int[][] tileIds;
	/** Added to every number of tileIds, so the grid moves through the block. */
	private int offset;
	/** The cell copy and paste act on, the last one clicked. */
	private int selectedRow, selectedColumn;
	/** The colour index (0-15) pixels are painted with. */
	private int colour = 1;
	/** The block and palette whose listeners are installed. */
	private Tiles shownTiles;
	private Palette shownPalette;
	/** Every tile of the shown block, 16 a row. */
	private BufferedImage image;
	/** The number of tiles of the shown block, none when it is not valid. */
	private int tileCount;

	final JComboBox<String> tileSelection;
	final JComboBox<String> paletteSelection;
	private final JRadioButton row1;
	private final GridView grid = new GridView();
	private final BlockView block = new BlockView();
	private final PaletteEditor.ColorGrid colours;

	/** Edits, undo and redo of the shown block or palette draw the tiles again. */
	private final ChangeListener changeListener = change -> update();

	private TileEditor(Tiles[] tiles, Palette[] palettes, int[][] tileIds, String[] tileNames, String[] paletteNames) {
		setTitle(TextProvider.get("TitleTile"));
		this.tiles = tiles;
		this.palettes = palettes;
		this.tileIds = tileIds;
		setLayout(new BorderLayout());
		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
		bar.add(makeMenuEdit());

		tileSelection = new JComboBox<>(tileNames);
		paletteSelection = new JComboBox<>(paletteNames);
		JRadioButton row0 = new JRadioButton(TextProvider.get("Palette") + " 0", true);
		row1 = new JRadioButton(TextProvider.get("Palette") + " 1");
		ButtonGroup rows = new ButtonGroup();
		JPanel north = new JPanel(new FlowLayout());
		for (JComponent c : new JComponent[] { tileSelection, paletteSelection, row0, row1 }) {
			c.setFocusable(false);
			north.add(c);
		}
		rows.add(row0);
		rows.add(row1);
		tileSelection.addActionListener(e -> {
			offset = 0;
			update();
		});
		paletteSelection.addActionListener(e -> update());
		row0.addActionListener(e -> update());
		row1.addActionListener(e -> update());
		add(north, BorderLayout.NORTH);

		colours = new PaletteEditor.ColorGrid(16, 20, this::setColour);
		grid.setBorder(BorderFactory.createLoweredBevelBorder());
		grid.scale = defaultScale();
		add(ComponentWrapper.wrapComponent(grid), BorderLayout.CENTER);
		add(new JScrollPane(block), BorderLayout.EAST);
		add(ComponentWrapper.wrapComponent(colours), BorderLayout.SOUTH);
		update();

		addMouseWheelListener(e -> {
			// Alt+wheel changes the size of an enlarged pixel by 4, never below 4.
			if (e.isAltDown() && e.getUnitsToScroll() != 0) {
				grid.scale = Math.max(4, grid.scale + (e.getUnitsToScroll() < 0 ? 4 : -4));
				pack();
			}
			e.consume();
		});
	}

	/**
	 * @return screen pixels per tile pixel so the grid's longer side is about 256 pixels
	 */
	private int defaultScale() {
		return Math.max(8, 32 / Math.max(tileIds.length, tileIds[0].length));
	}

	/**
	 * @return the tile number shown in a cell, or -1 when the cell lies outside the block
	 */
	private int tileAt(int row, int column) {
		int tile = tileIds[row][column] + offset;
		return tile >= 0 && tile < tileCount ? tile : -1;
	}

	/**
	 * Moves the listener to the selected block and palette, and draws the block's tiles with the
	 * selected palette row.
	 */
	private void update() {
		Tiles t = tiles[tileSelection.getSelectedIndex()];
		Palette p = palettes[paletteSelection.getSelectedIndex()];
		if (t != shownTiles) {
			if (shownTiles != null) {
				shownTiles.removeChangeListener(changeListener);
			}
			shownTiles = t;
			t.addChangeListener(changeListener);
		}
		if (p != shownPalette) {
			if (shownPalette != null) {
				shownPalette.removeChangeListener(changeListener);
			}
			shownPalette = p;
			p.addChangeListener(changeListener);
		}
		// A row past the palette's size shows black.
		int[] values = p.getColors();
		int first = row1.isSelected() ? 16 : 0;
		Color[] rgb = new Color[16];
		colours.values = new int[16];
		for (int i = 0; i < 16; i++) {
			colours.values[i] = first + i < values.length ? values[first + i] : 0;
			rgb[i] = PaletteEditor.toColor(colours.values[i]);
		}
		colours.selected = colour;
		tileCount = t.isValid() ? t.getLength() / 32 : 0;
		image = new BufferedImage(128, Math.max(1, (tileCount + 15) / 16) * 8, BufferedImage.TYPE_INT_RGB);
		if (tileCount > 0) {
			int[] data = t.getData();
			Graphics2D g = image.createGraphics();
			for (int tile = 0; tile < tileCount; tile++) {
				Renderer.renderCharacter(data, tile, (tile % 16) * 8, (tile / 16) * 8, rgb, g);
			}
			g.dispose();
		}
		block.revalidate();
		repaint();
	}

	/**
	 * Selects a cell and paints one of its pixels with the chosen colour as one undoable step
	 * (the block drops the edit where it cannot be written).
	 */
	void paintPixel(int row, int column, int x, int y) {
		selectedRow = row;
		selectedColumn = column;
		int tile = tileAt(row, column);
		Tiles t = shownTiles;
		int c = colour;
		if (tile >= 0 && t.getPixel(tile, x, y) != c) {
			TransactionManager.getInstance().runTransaction(() -> t.setPixel(tile, x, y, c));
		}
		repaint();
	}

	/**
	 * Chooses the colour index (0-15) pixels are painted with.
	 */
	void setColour(int colour) {
		this.colour = colour;
		update();
	}

	/**
	 * Selects a cell and takes the colour of one of its pixels.
	 */
	private void pickColour(int row, int column, int x, int y) {
		selectedRow = row;
		selectedColumn = column;
		if (tileAt(row, column) >= 0) {
			setColour(shownTiles.getPixel(tileAt(row, column), x, y));
		}
		repaint();
	}

	/**
	 * Moves the grid so the selected cell shows {@code tile}.
	 */
	void showTile(int tile) {
		offset = tile - tileIds[selectedRow][selectedColumn];
		repaint();
	}

	/**
	 * Copies {@code count} tiles from {@code first}, one line of 32 hex bytes a tile.
	 */
	private void copyTiles(int first, int count) {
		StringBuilder text = new StringBuilder();
		for (int tile = first; tile >= 0 && tile < first + count; tile++) {
			text.append(PaletteEditor.toHex(shownTiles.copyTile(tile), 0, 32)).append('\n');
		}
		PaletteEditor.setClipboard(text.toString());
	}

	/**
	 * Pastes the tiles on the clipboard into at most {@code count} tiles from {@code first} as one
	 * undoable step.
	 */
	private void pasteTiles(int first, int count) {
		int[] values = PaletteEditor.readClipboard(255);
		Tiles t = shownTiles;
		if (values != null && first >= 0) {
			TransactionManager.getInstance().runTransaction(() -> {
				for (int i = 0; i < count && (i + 1) * 32 <= values.length; i++) {
					t.pasteTile(first + i, Arrays.copyOfRange(values, i * 32, i * 32 + 32));
				}
			});
		}
	}

	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		int shift = mask | InputEvent.SHIFT_DOWN_MASK;
		MenuItem undo = PaletteEditor.addItem(menu, "MenuUndo", 'u', KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask),
				e -> UndoRedoManager.getInstance().undo(shownTiles));
		MenuItem redo = PaletteEditor.addItem(menu, "MenuRedo", 'r', KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask),
				e -> UndoRedoManager.getInstance().redo(shownTiles));
		menu.addSeparator();
		PaletteEditor.addItem(menu, "CopyTile", 'c', KeyStroke.getKeyStroke(KeyEvent.VK_C, mask),
				e -> copyTiles(tileAt(selectedRow, selectedColumn), 1));
		PaletteEditor.addItem(menu, "CopyAllTiles", 'a', KeyStroke.getKeyStroke(KeyEvent.VK_C, shift),
				e -> copyTiles(0, tileCount));
		MenuItem paste = PaletteEditor.addItem(menu, "PasteTile", 'p', KeyStroke.getKeyStroke(KeyEvent.VK_V, mask),
				e -> pasteTiles(tileAt(selectedRow, selectedColumn), 1));
		MenuItem pasteAll = PaletteEditor.addItem(menu, "PasteAllTiles", 't', KeyStroke.getKeyStroke(KeyEvent.VK_V, shift),
				e -> pasteTiles(0, tileCount));
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				undo.setEnabled(UndoRedoManager.getInstance().canUndo(shownTiles));
				redo.setEnabled(UndoRedoManager.getInstance().canRedo(shownTiles));
				int[] values = PaletteEditor.readClipboard(255);
				paste.setEnabled(values != null && values.length >= 32);
				pasteAll.setEnabled(paste.isEnabled());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// Re-enabled on close so the accelerators keep working.
				undo.setEnabled(true);
				redo.setEnabled(true);
				paste.setEnabled(true);
				pasteAll.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	/**
	 * The grid of tiles drawn enlarged, {@code scale} screen pixels a tile pixel; the selected
	 * cell is framed.
	 */
	private class GridView extends JComponent {
		int scale;

		GridView() {
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					mouseDragged(e);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					int row = e.getY() / (8 * scale);
					int column = e.getX() / (8 * scale);
					if (e.getX() >= 0 && e.getY() >= 0 && row < tileIds.length && column < tileIds[row].length) {
						if (SwingUtilities.isRightMouseButton(e)) {
							pickColour(row, column, e.getX() / scale % 8, e.getY() / scale % 8);
						} else {
							paintPixel(row, column, e.getX() / scale % 8, e.getY() / scale % 8);
						}
					}
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(tileIds[0].length * 8 * scale, tileIds.length * 8 * scale);
		}

		@Override
		protected void paintComponent(Graphics g) {
			int size = 8 * scale;
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, getWidth(), getHeight());
			for (int row = 0; row < tileIds.length; row++) {
				for (int column = 0; column < tileIds[row].length; column++) {
					int tile = tileAt(row, column);
					if (tile >= 0) {
						g.drawImage(image, column * size, row * size, column * size + size, row * size + size,
								(tile % 16) * 8, (tile / 16) * 8, (tile % 16) * 8 + 8, (tile / 16) * 8 + 8, null);
					}
				}
			}
			g.setColor(Color.WHITE);
			g.drawRect(selectedColumn * size, selectedRow * size, size - 1, size - 1);
		}
	}

	/**
	 * Every tile of the block, 16 a row at twice their size; the tiles in the grid are framed and
	 * a click moves the grid's selected cell to the tile clicked.
	 */
	private class BlockView extends JComponent {
		BlockView() {
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					int tile = e.getY() / 16 * 16 + e.getX() / 16;
					if (e.getX() < 256 && tile < tileCount) {
						showTile(tile);
					}
				}
			});
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(256, image.getHeight() * 2);
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.drawImage(image, 0, 0, 256, image.getHeight() * 2, null);
			for (int row = 0; row < tileIds.length; row++) {
				for (int column = 0; column < tileIds[row].length; column++) {
					int tile = tileAt(row, column);
					g.setColor(row == selectedRow && column == selectedColumn ? Color.WHITE : Color.YELLOW);
					if (tile >= 0) {
						g.drawRect((tile % 16) * 16, (tile / 16) * 16, 15, 15);
					}
				}
			}
		}
	}

	/**
	 * Builds the dialog on the first call, with the bounds stored by saveState(); later calls
	 * rebind it to the given data. {@code index} is the block selected first, {@code tileIds} the
	 * grid of tile numbers within that block (rows x columns).
	 */
	public static void open(JFrame owner, Tiles[] tiles, Palette[] palettes, int index, int[][] tileIds, String[] tileNames,
			String[] paletteNames, Properties properties) {
		if (editor == null) {
			editor = new TileEditor(tiles, palettes, tileIds, tileNames, paletteNames);
			editor.tileSelection.setSelectedIndex(index);
			try {
				editor.setLocation(
						properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				editor.setLocationRelativeTo(owner);
			}
			try {
				editor.setSize(
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				editor.pack();
			}
		} else {
			// The arrays are replaced before the selections, so the combo box listeners read them.
			editor.tiles = tiles;
			editor.palettes = palettes;
			editor.tileIds = tileIds;
			editor.selectedRow = 0;
			editor.selectedColumn = 0;
			editor.grid.scale = editor.defaultScale();
			editor.paletteSelection.setModel(new JComboBox<String>(paletteNames).getModel());
			editor.tileSelection.setModel(new JComboBox<String>(tileNames).getModel());
			editor.tileSelection.setSelectedIndex(index);
			editor.offset = 0;
			editor.update();
			editor.pack();
		}
		if (ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(owner);
		}
		editor.setVisible(true);
	}

	/**
	 * Only hides the dialog.
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}

	/**
	 * Disposes and forgets the dialog.
	 */
	public static void destroy() {
		if (editor != null) {
			editor.shownTiles.removeChangeListener(editor.changeListener);
			editor.shownPalette.removeChangeListener(editor.changeListener);
			editor.dispose();
		}
		editor = null;
	}

	/**
	 * Stores "WindowTileEditor" + Open, X, Y and, while resizable, Width and Height.
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", "" + editor.isVisible());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", "" + editor.getX());
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", "" + editor.getY());
			if (editor.isResizable()) {
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", "" + editor.getWidth());
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", "" + editor.getHeight());
			}
		}
	}
}
