package editors;

import changes.ChangeListener;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.JMenuBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import transactions.TransactionManager;

/**
 * Editor dialog for palettes: pick a palette, click one of its colours and choose one of the 64
 * colours of the console. Rows of 16 colours are copied and pasted as hex text.
 */
public class PaletteEditor extends JDialog {
	/**
	 * The single shared dialog, kept until destroy() (package visible for the tests).
	 */
	static PaletteEditor editor;

	private Palette[] palettes;
	/** The palette whose listener is installed. */
	private Palette shown;
	final JComboBox<String> paletteSelection;
	private final ColorGrid colors;

	/** Any change of the shown palette (edit, undo, redo) shows its colours again. */
	private final ChangeListener paletteChangeListener = change -> showPalette();

	private PaletteEditor(Palette[] palettes, String[] titles) {
		setTitle(TextProvider.get("TitlePalette"));
		this.palettes = palettes;
		setLayout(new BorderLayout());
		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
		bar.add(makeMenuEdit());

		paletteSelection = new JComboBox<>(titles);
		paletteSelection.setFocusable(false);
		paletteSelection.addActionListener(e -> showPalette());
		add(paletteSelection, BorderLayout.NORTH);

		colors = new ColorGrid(16, 32, this::chooseColor);
		colors.setBorder(BorderFactory.createLoweredBevelBorder());
		add(colors, BorderLayout.CENTER);
		showPalette();

		addMouseWheelListener(e -> {
			// Alt+wheel changes the size of a colour cell by 8 pixels, never below 8.
			if (e.isAltDown() && e.getUnitsToScroll() != 0) {
				colors.scale = Math.max(8, colors.scale + (e.getUnitsToScroll() < 0 ? 8 : -8));
				pack();
			}
			e.consume();
		});
	}

	/**
	 * @return the palette chosen in the combo box
	 */
	private Palette palette() {
		return palettes[paletteSelection.getSelectedIndex()];
	}

	/**
	 * Moves the change listener to the selected palette and shows its colours.
	 */
	private void showPalette() {
		if (shown != palette()) {
			if (shown != null) {
				shown.removeChangeListener(paletteChangeListener);
			}
			shown = palette();
			shown.addChangeListener(paletteChangeListener);
			colors.selected = -1;
		}
		colors.values = shown.getColors();
		colors.revalidate();
		colors.repaint();
	}

	/**
	 * Opens the modal colour chooser for colour {@code index}; the colour clicked there is set.
	 */
	private void chooseColor(int index) {
		colors.selected = index;
		colors.repaint();
		JDialog chooser = new JDialog(this, TextProvider.get("TitleColorChooser"), true);
		ColorGrid all = new ColorGrid(16, 24, value -> {
			setColor(index, value);
			chooser.dispose();
		});
		all.values = new int[64];
		for (int i = 0; i < 64; i++) {
			all.values[i] = i;
		}
		all.selected = palette().getColors()[index];
		chooser.add(all);
		chooser.pack();
		chooser.setLocationRelativeTo(this);
		chooser.setVisible(true);
	}

	/**
	 * Sets colour {@code index} of the selected palette as one undoable step.
	 */
	void setColor(int index, int value) {
		Palette palette = palette();
		TransactionManager.getInstance().runTransaction(() -> palette.setColor(index, value));
	}

	/**
	 * Copies {@code count} rows of 16 colours from row {@code first} as hex text.
	 */
	private void copyRows(int first, int count) {
		int[] values = palette().getColors();
		setClipboard(toHex(values, first * 16, Math.min(values.length, (first + count) * 16)));
	}

	/**
	 * Pastes the colours on the clipboard into {@code count} rows from row {@code first}, 16 a row,
	 * as one undoable step.
	 */
	private void pasteRows(int first, int count) {
		int[] values = readClipboard(63);
		if (values == null) {
			return;
		}
		Palette palette = palette();
		TransactionManager.getInstance().runTransaction(() -> {
			for (int row = 0; row < count && row * 16 < values.length; row++) {
				int[] rowValues = new int[Math.min(16, values.length - row * 16)];
				System.arraycopy(values, row * 16, rowValues, 0, rowValues.length);
				palette.setRow(first + row, rowValues);
			}
		});
	}

	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		MenuItem undo = addItem(menu, "MenuUndo", 'u', KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask),
				e -> UndoRedoManager.getInstance().undo(palette()));
		MenuItem redo = addItem(menu, "MenuRedo", 'r', KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask),
				e -> UndoRedoManager.getInstance().redo(palette()));
		menu.addSeparator();
		addItem(menu, "CopyPalette0", 'c', null, e -> copyRows(0, 1));
		addItem(menu, "CopyPalette1", 'o', null, e -> copyRows(1, 1));
		addItem(menu, "CopyBothPalettes", 'b', KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), e -> copyRows(0, 2));
		MenuItem[] paste = {
				addItem(menu, "PastePalette0", 'p', null, e -> pasteRows(0, 1)),
				addItem(menu, "PastePalette1", 'a', null, e -> pasteRows(1, 1)),
				addItem(menu, "PasteBothPalettes", 't', KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), e -> pasteRows(0, 2)) };
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				undo.setEnabled(UndoRedoManager.getInstance().canUndo(palette()));
				redo.setEnabled(UndoRedoManager.getInstance().canRedo(palette()));
				int[] values = readClipboard(63);
				// Both rows need more than 16 colours on the clipboard.
				for (int i = 0; i < paste.length; i++) {
					paste[i].setEnabled(values != null && values.length > (i / 2) * 16);
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// Re-enabled on close so the accelerators keep working.
				undo.setEnabled(true);
				redo.setEnabled(true);
				for (MenuItem item : paste) {
					item.setEnabled(true);
				}
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	/**
	 * Adds an item named by the TextProvider key {@code key} to {@code menu}.
	 */
	static MenuItem addItem(JMenu menu, String key, char mnemonic, KeyStroke accelerator, ActionListener action) {
		MenuItem item = new MenuItem(TextProvider.get(key), mnemonic);
		item.addActionListener(action);
		item.setAccelerator(accelerator);
		menu.add(item);
		return item;
	}

	/**
	 * @return the 6-bit console colour {@code c} (--BBGGRR) as RoomPanel draws it
	 */
	static Color toColor(int c) {
		return new Color((c & 3) * 255 / 3, ((c >> 2) & 3) * 255 / 3, ((c >> 4) & 3) * 255 / 3);
	}

	/**
	 * @return {@code values[from..to)} as two-digit hex numbers separated by spaces
	 */
	static String toHex(int[] values, int from, int to) {
		StringBuilder text = new StringBuilder();
		for (int i = from; i < to; i++) {
			text.append(String.format(i > from ? " %02X" : "%02X", values[i]));
		}
		return text.toString();
	}

	/**
	 * Puts plain text on the system clipboard.
	 */
	static void setClipboard(String text) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
	}

	/**
	 * @return the hex numbers of the text on the system clipboard, or null when it holds anything
	 *         else or a number above {@code max}
	 */
	static int[] readClipboard(int max) {
		try {
			String text = ((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).trim();
			String[] words = text.split("\\s+");
			int[] values = new int[words.length];
			for (int i = 0; i < words.length; i++) {
				values[i] = Integer.parseInt(words[i], 16);
				if (values[i] < 0 || values[i] > max) {
					return null;
				}
			}
			return values;
		} catch (Exception e) {
			// no text, or not hex numbers
			return null;
		}
	}

	/**
	 * A grid of colour cells, {@code columns} a row; a click on a cell hands its index to the
	 * listener. The selected cell is framed.
	 */
	static class ColorGrid extends JComponent {
		int[] values = new int[0];
		int columns;
		int scale;
		int selected = -1;

		ColorGrid(int columns, int scale, IntConsumer listener) {
			this.columns = columns;
			this.scale = scale;
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					int index = (e.getY() / scale) * columns + e.getX() / scale;
					if (e.getX() < columns * scale && index < values.length) {
						listener.accept(index);
					}
				}
			});
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(columns * scale, Math.max(1, (values.length + columns - 1) / columns) * scale);
		}

		@Override
		protected void paintComponent(Graphics g) {
			for (int i = 0; i < values.length; i++) {
				g.setColor(toColor(values[i]));
				g.fillRect((i % columns) * scale, (i / columns) * scale, scale, scale);
			}
			if (selected >= 0 && selected < values.length) {
				g.setColor(Color.WHITE);
				g.drawRect((selected % columns) * scale, (selected / columns) * scale, scale - 1, scale - 1);
				g.setColor(Color.BLACK);
				g.drawRect((selected % columns) * scale + 1, (selected / columns) * scale + 1, scale - 3, scale - 3);
			}
		}
	}

	/**
	 * Builds the dialog on the first call, with the bounds stored by saveState(); later calls
	 * rebind it to the given palettes. {@code index} is the palette selected first.
	 */
	public static void open(JFrame owner, Palette[] palettes, int index, String[] titles, Properties properties) {
		if (editor == null) {
			editor = new PaletteEditor(palettes, titles);
			editor.paletteSelection.setSelectedIndex(index);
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
			// The arrays are replaced before the selection, so the combo box listener reads them.
			editor.palettes = palettes;
			editor.paletteSelection.setModel(new JComboBox<String>(titles).getModel());
			editor.paletteSelection.setSelectedIndex(index);
			editor.showPalette();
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
			editor.shown.removeChangeListener(editor.paletteChangeListener);
			editor.dispose();
		}
		editor = null;
	}

	/**
	 * Stores "WindowPaletteEditor" + Open, X, Y and, while resizable, Width and Height.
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
