/*
 * Runs one shared dialog for editing a meta-tileset, where each meta-tile is eight sub-tiles held
 * as sixteen ints that alternate a tile number byte and an attribute byte. A combo box picks a
 * tileset, and the palette at the same index goes with it; its listener passes both to the three
 * panels. Selecting a meta-tile or sub-tile reads the attribute bytes back into the palette,
 * priority and flag controls, and those controls send changes to the meta-tileset panel. The
 * static open, close, destroy and saveState methods manage the one instance and store its window
 * bounds in Properties.
 */
package editors;

import changes.UndoRedoManager;

import common.ComponentWrapper;
import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.MetaTileset;
import data.Palette;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.MetaTilePanel;
import panels.MetaTilesetPanel;
import panels.TilesetPanel;

import widgets.TriStateCheckBox;

import cyreno.CyrenoEditorModel;

public class MetaTilesetEditor extends JDialog {

	/**
	 * The single instance shared by the static methods; it is null until open first runs and again
	 * after destroy.
	 */
	private static MetaTilesetEditor editor;

	/**
	 * The data being edited, replaced by open when the dialog is reused; listeners read it through
	 * the outer instance so they see the replacement.
	 */
	private MetaTileset metaTilesets;
	/**
	 * Indexed in step with the tileset combo box: the palette for the selected tileset is
	 * palettes[selectedIndex].
	 */
	private Palette[] palettes;

	private final MetaTilesetPanel metaTileset;
	private final JComboBox<Tileset> tilesetSelection;
	private final TilesetPanel tileset;
	/**
	 * Entry i stands for attribute bits 5 to 7 equal to i, so the eight entries cover values 0 to
	 * 7; index -1 means the selected sub-tiles disagree.
	 */
	private final JComboBox<String> flags;
	private final JRadioButton palette0;
	private final JRadioButton palette1;

	/**
	 * Create a dialog.
	 * 
	 * @param metaTilesets
	 *            the {@code MetaTileset} to edit
	 * @param tilesets
	 *            tilesets usable
	 * @param palettes
	 *            palettes matching the tilesets above
	 */
	private MetaTilesetEditor(final JFrame owner, MetaTileset metaTilesets, Tileset[] tilesets, Palette[] palettes) {
		// Both arrays must hold at least one entry, because the panels start from tilesets[0] and
		// palettes[0].
		this.setTitle(TextProvider.get("TitleMetaTileset"));
		this.metaTilesets = metaTilesets;
		this.palettes = palettes;
		this.setLayout(new BorderLayout());

		this.tilesetSelection = new JComboBox<Tileset>(tilesets);
		this.metaTileset = new MetaTilesetPanel(metaTilesets, tilesets[0], palettes[0]);
		this.metaTileset.setSelectUnusableEnabled(true);
		final MetaTilePanel metaTile = new MetaTilePanel(0, metaTilesets, tilesets[0], palettes[0]);
		this.metaTileset.setBorder(BorderFactory.createLoweredBevelBorder());
		metaTile.setBorder(BorderFactory.createLoweredBevelBorder());
		this.tileset = new TilesetPanel(tilesets[0], palettes[0]);
		this.tileset.setScaleParent(this.metaTileset);
		this.tileset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Picking a tile in the tileset panel writes it into the selected sub-tile of the
				// meta-tile.
				metaTileset.setSubTile(tileset.getSelectedTile());
			}
		});

		// Index 0 is selected before the listener is attached, so building the panels with element
		// 0 above is not repeated by an event.
		this.tilesetSelection.setSelectedIndex(0);
		this.tilesetSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each panel gets the selected tileset and the palette at the same index, so the
				// three views stay on one tileset.
				metaTileset.setTileset(MetaTilesetEditor.this.metaTilesets, (Tileset) MetaTilesetEditor.this.tilesetSelection.getSelectedItem(),
						MetaTilesetEditor.this.palettes[MetaTilesetEditor.this.tilesetSelection.getSelectedIndex()]);
				metaTile.setMetaTileset(MetaTilesetEditor.this.metaTilesets, (Tileset) MetaTilesetEditor.this.tilesetSelection.getSelectedItem(),
						MetaTilesetEditor.this.palettes[MetaTilesetEditor.this.tilesetSelection.getSelectedIndex()]);
				tileset.setTileset((Tileset) tilesetSelection.getSelectedItem(),
						MetaTilesetEditor.this.palettes[MetaTilesetEditor.this.tilesetSelection.getSelectedIndex()]);
			}
		});
		final JPanel selectionPanel = new JPanel(new GridLayout(1, 1));
		selectionPanel.add(this.tilesetSelection);
		this.add(selectionPanel, BorderLayout.NORTH);
		this.add(this.metaTileset, BorderLayout.CENTER);

		final JPanel rightPanel = new JPanel(new BorderLayout());

		// Four rows: flip buttons, palette choice, priority box and flag combo.
		final JPanel controlsPanel = new JPanel(new GridLayout(4, 1));
		rightPanel.add(ComponentWrapper.wrapComponent(controlsPanel), BorderLayout.CENTER);

		final JButton flipHButton = new JButton(TextProvider.get("FlipH"));
		flipHButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.flipH();
			}
		});
		final JButton flipVButton = new JButton(TextProvider.get("FlipV"));
		flipVButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.flipV();
			}
		});
		final JPanel flipPanel = new JPanel(new FlowLayout());
		flipPanel.add(flipHButton);
		flipPanel.add(flipVButton);
		controlsPanel.add(flipPanel);

		final JPanel palettePanel = new JPanel(new GridLayout(1, 2));
		controlsPanel.add(palettePanel);
		// Palette 0 and palette 1 map to attribute bit 0x08 clear or set; the ButtonGroup keeps
		// them exclusive but can also be cleared to show a mixed state.
		this.palette0 = new JRadioButton(TextProvider.get("Palette") + " 0");
		this.palette1 = new JRadioButton(TextProvider.get("Palette") + " 1");
		final ButtonGroup palette = new ButtonGroup();
		palette.add(this.palette0);
		palette.add(this.palette1);
		palettePanel.add(this.palette0);
		palettePanel.add(this.palette1);
		this.palette0.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.setPalette(0);
				// The tileset preview is rebuilt so its tiles are drawn with the newly chosen
				// palette.
				updateTilesetAttributes();
			}
		});
		this.palette1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.setPalette(1);
				updateTilesetAttributes();
			}
		});

		final TriStateCheckBox priority = new TriStateCheckBox(TextProvider.get("Foreground"));
		controlsPanel.add(priority);
		priority.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The priority box reflects attribute bit 0x10 of the sub-tiles.
				metaTileset.setPriority(priority.isSelected());
			}
		});

		final JPanel flagsPanel = new JPanel();
		String[] attributeNames = new String[8];
		for (int i = 0; i < attributeNames.length; i++)
			attributeNames[i] = TextProvider.get("Attribute" + i);
		this.flags = new JComboBox<String>(attributeNames);
		flagsPanel.add(this.flags);
		controlsPanel.add(flagsPanel);
		this.flags.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Index -1 is set when the selected sub-tiles have differing flags; the guard
				// keeps that mixed state from being written back.
				if (flags.getSelectedIndex() >= 0) {
					// The index is shifted into bits 5 to 7, so index 3 writes 0x60.
					metaTileset.setFlags(flags.getSelectedIndex() << 5);
					updateTilesetAttributes();
				}
			}
		});

		final JPanel metaTilePanel = new JPanel(new FlowLayout());
		rightPanel.add(metaTilePanel, BorderLayout.NORTH);

		metaTilePanel.add(metaTile, BorderLayout.CENTER);
		rightPanel.add(this.tileset, BorderLayout.SOUTH);
		this.add(rightPanel, BorderLayout.EAST);

		this.metaTileset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// map[2k] is the low byte of sub-tile k's tile number and map[2k+1] its attribute
				// byte: 0x01 is the ninth tile bit, 0x08 the palette, 0x10 priority and 0xe0 the
				// flags.
				int[] map = metaTileset.getSelectedMetaTile();
				// semi-select common palette
				if (((map[1] & 0x08) == (map[3] & 0x08)) && ((map[3] & 0x08) == (map[5] & 0x08)) && ((map[5] & 0x08) == (map[7] & 0x08))
								&& ((map[7] & 0x08) == (map[9] & 0x08)) && ((map[9] & 0x08) == (map[11] & 0x08)) && ((map[11] & 0x08) == (map[13] & 0x08))
								&& ((map[13] & 0x08) == (map[15] & 0x08))) {
					// All eight attribute bytes agree on bit 0x08 here, so the first one decides
					// which radio button to select; if any differ the group is cleared and neither
					// shows.
					if ((map[1] & 0x08) != 0)
						palette1.setSelected(true);
					else
						palette0.setSelected(true);
				} else
					palette.clearSelection();
				// semi-select common priority
				if (((map[1] & 0x10) == (map[3] & 0x10)) && ((map[3] & 0x10) == (map[5] & 0x10)) && ((map[5] & 0x10) == (map[7] & 0x10))
								&& ((map[7] & 0x10) == (map[9] & 0x10)) && ((map[9] & 0x10) == (map[11] & 0x10)) && ((map[11] & 0x10) == (map[13] & 0x10))
								&& ((map[13] & 0x10) == (map[15] & 0x10))) {
					// With mixed priorities the box goes to its third, semi-checked state instead
					// of on or off.
					priority.setSelected((map[1] & 0x10) != 0);
				} else
					priority.setSemiChecked();
				// semi-select common flags
				if (((map[1] & 0xe0) == (map[3] & 0xe0)) && ((map[3] & 0xe0) == (map[5] & 0xe0)) && ((map[5] & 0xe0) == (map[7] & 0xe0))
								&& ((map[7] & 0xe0) == (map[9] & 0xe0)) && ((map[9] & 0xe0) == (map[11] & 0xe0)) && ((map[11] & 0xe0) == (map[13] & 0xe0))
								&& ((map[13] & 0xe0) == (map[15] & 0xe0))) {
					// For example, a shared attribute byte of 0x79 gives 0x79 >> 5 = 3; bits 0x01,
					// 0x08 and 0x10 fall off in the shift.
					flags.setSelectedIndex(map[1] >> 5);
				} else
					flags.setSelectedIndex(-1);
				// A whole meta-tile is now selected, not a sub-tile, so the tileset panel clears
				// its selection and stops accepting picks until a sub-tile is chosen.
				metaTile.setMetaTile(metaTileset.getSelectedMetaTileIndex());
				tileset.setSelectedTile(-1);
				tileset.setSelectionEnabled(false);
				// check for tiles being edited!
				if (metaTileset.isEditRequested()) {
					// Only the low tile byte of each sub-tile is read, so the address below is
					// built from bits 0 to 7 of the tile number.
					int tile0 = map[0];
					int tile1 = map[2];
					int tile2 = map[4];
					int tile3 = map[6];
					int tile4 = map[8];
					int tile5 = map[10];
					int tile6 = map[12];
					int tile7 = map[14];
					// Each tile takes 32 bytes, and tile numbers are offset from 0x2000; tile 5 is
					// looked up at 0x2000 | 160 = 0x20A0.
					Tiles t1 = ((Tileset) tilesetSelection.getSelectedItem()).getTilesAt(0x2000 | (tile0 * 32));
					Tiles t2 = ((Tileset) tilesetSelection.getSelectedItem()).getTilesAt(0x2000 | (tile1 * 32));
					Tiles t3 = ((Tileset) tilesetSelection.getSelectedItem()).getTilesAt(0x2000 | (tile2 * 32));
					Tiles t4 = ((Tileset) tilesetSelection.getSelectedItem()).getTilesAt(0x2000 | (tile3 * 32));
					Tiles t5 = ((Tileset) tilesetSelection.getSelectedItem()).getTilesAt(0x2000 | (tile4 * 32));
					Tiles t6 = ((Tileset) tilesetSelection.getSelectedItem()).getTilesAt(0x2000 | (tile5 * 32));
					Tiles t7 = ((Tileset) tilesetSelection.getSelectedItem()).getTilesAt(0x2000 | (tile6 * 32));
					Tiles t8 = ((Tileset) tilesetSelection.getSelectedItem()).getTilesAt(0x2000 | (tile7 * 32));
					// The tile editor opens only when all eight sub-tiles resolve to the same
					// non-null Tiles block, so one block and one palette can describe them.
					if (t1 != null && t1 == t2 && t2 == t3 && t3 == t4 && t4 == t5 && t5 == t6 && t6 == t7
									&& t7 == t8) {
						// Four rows of two columns match the eight sub-tiles in map order: entry
						// [y][x] reads map[(y * 2 + x) * 2].
						int[][] tileNumbers = new int[4][2];
						for (int y = 0; y < tileNumbers.length; y++)
							for (int x = 0; x < tileNumbers[y].length; x += 1)
								tileNumbers[y][x] = map[(y * tileNumbers[y].length + x) * 2]
												- ((t1.getDestination() & 0x1fff) / 32);
						CyrenoEditorModel.openTileEditor(owner, new Tiles[] { t1 },
										new Palette[] { MetaTilesetEditor.this.palettes[MetaTilesetEditor.this.tilesetSelection.getSelectedIndex()] },
										tileNumbers);
					}
				}
			}
		});
		metaTile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A value of 0 to 7 selects one sub-tile; a negative value means the whole
				// meta-tile.
				int index = metaTile.getSelectedTile();
				int[] map = metaTileset.getSelectedMetaTile();
				metaTileset.setSelectedMetaSubTile(index);
				if (index >= 0) {
					if ((map[2 * index + 1] & 0x08) != 0)
						palette1.setSelected(true);
					else
						palette0.setSelected(true);
					priority.setSelected((map[2 * index + 1] & 0x10) != 0);
					flags.setSelectedIndex(map[2 * index + 1] >> 5);
					// The ninth tile bit from the attribute byte joins the low byte; attribute
					// 0x01 with low byte 0x20 selects tile 0x120 = 288.
					tileset.setSelectedTile(((map[2 * index + 1] & 0x01) << 8) | map[2 * index]);
					// Picking in the tileset panel is allowed again, because a click now has a
					// sub-tile to write into.
					tileset.setSelectionEnabled(true);
				} else {
					// semi-select common palette
					if (((map[1] & 0x08) == (map[3] & 0x08)) && ((map[3] & 0x08) == (map[5] & 0x08)) && ((map[5] & 0x08) == (map[7] & 0x08))
									&& ((map[7] & 0x08) == (map[9] & 0x08)) && ((map[9] & 0x08) == (map[11] & 0x08))
									&& ((map[11] & 0x08) == (map[13] & 0x08)) && ((map[13] & 0x08) == (map[15] & 0x08))) {
						if ((map[1] & 0x08) != 0)
							palette1.setSelected(true);
						else
							palette0.setSelected(true);
					} else
						palette.clearSelection();
					// semi-select common priority
					if (((map[1] & 0x10) == (map[3] & 0x10)) && ((map[3] & 0x10) == (map[5] & 0x10)) && ((map[5] & 0x10) == (map[7] & 0x10))
									&& ((map[7] & 0x10) == (map[9] & 0x10)) && ((map[9] & 0x10) == (map[11] & 0x10))
									&& ((map[11] & 0x10) == (map[13] & 0x10)) && ((map[13] & 0x10) == (map[15] & 0x10))) {
						priority.setSelected((map[1] & 0x10) != 0);
					} else
						priority.setSemiChecked();
					// semi-select common flags
					if (((map[1] & 0xe0) == (map[3] & 0xe0)) && ((map[3] & 0xe0) == (map[5] & 0xe0)) && ((map[5] & 0xe0) == (map[7] & 0xe0))
									&& ((map[7] & 0xe0) == (map[9] & 0xe0)) && ((map[9] & 0xe0) == (map[11] & 0xe0))
									&& ((map[11] & 0xe0) == (map[13] & 0xe0)) && ((map[13] & 0xe0) == (map[15] & 0xe0))) {
						flags.setSelectedIndex(map[1] >> 5);
					} else
						flags.setSelectedIndex(-1);
				}
			}
		});

		// Selecting meta-tile 0 fills the controls and the meta-tile view before the dialog is
		// first shown.
		this.metaTileset.setSelectedMetaTile(0);

		JMenuBar bar = new JMenuBar();
		this.setJMenuBar(bar);
		bar.add(this.makeMenuEdit());
		bar.add(this.makeMenuView());

		this.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Negative units mean scrolling up, which zooms in; without Alt the scroll does
				// nothing.
				if (e.getUnitsToScroll() < 0) {
					if (e.isAltDown()) {
						float scale = metaTileset.getScale();
						// Adding 1.5 and truncating moves to the next whole scale: 2.0 becomes 3
						// and 2.6 becomes 4.
						scale = Math.max(1, (int) (scale + 1.5f));
						metaTileset.setPreferredScale(scale);
						// Packing resizes the dialog to fit the new preferred scale.
						pack();
					}
				} else if (e.getUnitsToScroll() > 0) {
					if (e.isAltDown()) {
						float scale = metaTileset.getScale();
						// Subtracting 0.5 and truncating steps down a whole scale: 3.0 becomes 2
						// and 1.4 becomes 1, with 1 as the floor.
						scale = Math.max(1, (int) (scale - .5f));
						metaTileset.setPreferredScale(scale);
						pack();
					}
				}
				// The event is consumed in every case, so wheel movement does not reach anything
				// else whether or not Alt is held.
				e.consume();
			}
		});

	}

	/**
	 * Create a menu for editing.
	 * 
	 * @return a menu for editing
	 */
	private JMenu makeMenuEdit() {
		final JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');

		final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Undo and redo history is looked up by the edited MetaTileset, so swapping data
				// in open also swaps the history used.
				UndoRedoManager.getInstance().undo(metaTilesets);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				UndoRedoManager.getInstance().redo(metaTilesets);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menu.addSeparator();

		final MenuItem menuItemCopyMetaTile = new MenuItem(TextProvider.get("CopyMetaTile"), 'c');
		menu.add(menuItemCopyMetaTile);
		menuItemCopyMetaTile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.copySelectedMetaTileToClipboard();
			}
		});
		// Shift added to the same key switches between acting on one meta-tile and on the whole
		// meta-tileset.
		menuItemCopyMetaTile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemCopyMetaTileset = new MenuItem(TextProvider.get("CopyMetaTileset"), 'y');
		menu.add(menuItemCopyMetaTileset);
		menuItemCopyMetaTileset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.copyToClipboard();
			}
		});
		menuItemCopyMetaTileset.setAccelerator(
						KeyStroke.getKeyStroke(KeyEvent.VK_C,
										Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));

		final MenuItem menuItemPaste = new MenuItem(TextProvider.get("PasteMetaTile"), 'p');
		menu.add(menuItemPaste);
		menuItemPaste.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.pasteMetaTileFromClipboard();
			}
		});
		menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		final MenuItem menuItemPasteAll = new MenuItem(TextProvider.get("PasteMetaTileset"), 'a');
		menu.add(menuItemPasteAll);
		menuItemPasteAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.pasteFromClipboard();
			}
		});
		menuItemPasteAll
						.setAccelerator(
										KeyStroke.getKeyStroke(KeyEvent.VK_V,
														Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));

		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// Enabled states are refreshed each time the menu opens, so the items show whether
				// undo, redo and each paste are possible right now.
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(metaTilesets));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(metaTilesets));
				menuItemPaste.setEnabled(metaTileset.canPasteMetaTileFromClipboard());
				menuItemPasteAll.setEnabled(metaTileset.canPasteFromClipboard());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// Swing ignores accelerators on disabled items, so everything is enabled again
				// once the menu closes to keep the keyboard shortcuts working.
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemPaste.setEnabled(true);
				menuItemPasteAll.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
				// nothing to process
			}
		});
		return menu;
	}

	/**
	 * Create a menu for viewing.
	 * 
	 * @return a menu for viewing
	 */
	private JMenu makeMenuView() {
		final JMenu menu = new JMenu(TextProvider.get("MenuView"));
		menu.setMnemonic('v');

		final JCheckBoxMenuItem menuItemShowTileAttributes = new JCheckBoxMenuItem(
						TextProvider.get("SettingsShowTileAttributes"));
		menuItemShowTileAttributes.setMnemonic('a');
		menu.add(menuItemShowTileAttributes);
		menuItemShowTileAttributes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The tileset preview is refreshed because the flag bits are only included in its
				// attribute when attributes are shown.
				metaTileset.setShowTileAttributes(menuItemShowTileAttributes.isSelected());
				updateTilesetAttributes();
			}
		});
		menuItemShowTileAttributes.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0));
		return menu;
	}

	/**
	 * This builds the attribute the tileset panel previews its tiles with. The flag bits are
	 * included only when attributes are shown and a flag is chosen. For example, index 3 with
	 * palette 1 gives 0x60 | 0x08 = 0x68.
	 */
	private void updateTilesetAttributes() {
		int attribute = 0;
		if (metaTileset.isShowTileAttributes() && flags.getSelectedIndex() >= 0)
			attribute = flags.getSelectedIndex() << 5;
		// The palette bit is added even when attributes are hidden, so the preview always follows
		// the chosen palette; priority is never part of it.
		if (palette1.isSelected())
			attribute |= 0x08;
		tileset.setAttributes(attribute);
	}

	/**
	 * Open a singleton {@code MetaTilesetEditor}.
	 * 
	 * @param metaTilesets
	 *            the {@code MetaTileset} to edit
	 * @param tilesets
	 *            tilesets usable
	 * @param palettes
	 *            palettes matching the tilesets above
	 * @param properties
	 *            where to get window properties
	 */
	public static void open(JFrame frame, MetaTileset metaTilesets, Tileset[] tilesets, Palette[] palettes, Properties properties) {
		// The first call builds the dialog; later calls keep the same window and only swap in new
		// data.
		if (editor == null) {
			editor = new MetaTilesetEditor(frame, metaTilesets, tilesets, palettes);
			try {
				// Keys are made from the simple class name, giving WindowMetaTilesetEditorX and
				// similar, matching what saveState writes.
				editor.setLocation(
								properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
								properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException f) {
				// If a stored coordinate cannot be read as an int, the dialog is centred on the
				// owner instead.
				editor.setLocationRelativeTo(frame);
			}
			try {
				editor.setSize(
								properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
								properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException f) {
				// Without a stored size the dialog takes its preferred size.
				editor.pack();
			}
		} else {
			editor.metaTilesets = metaTilesets;
			editor.palettes = palettes;
			// The combo box gets a new model holding the new tilesets; its listener then reads the
			// fields set just above to pick the palette.
			editor.tilesetSelection.setModel(new JComboBox<Tileset>(tilesets).getModel());
			editor.tilesetSelection.setSelectedIndex(0);
		}
		// A window whose position is on no screen is moved back over the owner frame.
		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(frame);

		// A missing property parses as false, so attributes are hidden and integer scaling is off
		// by default.
		editor.metaTileset.setShowTileAttributes(Boolean.parseBoolean(properties.getProperty("ShowTileAttributes")));

		editor.metaTileset.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.tileset.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));

		editor.setVisible(true);
	}

	/**
	 * Close editor.
	 */
	public static void close() {
		// Hiding keeps the instance, so the next open shows the same window and state.
		if (editor != null)
			editor.setVisible(false);
	}

	/**
	 * Destroy editor.
	 */
	public static void destroy() {
		if (editor != null)
			editor.dispose();
		// Clearing the reference makes the next open build a new dialog.
		editor = null;
	}

	/**
	 * Save current state.
	 * 
	 * @param properties
	 *            where to save window properties
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			// The visibility flag is stored as "true" or "false", which can later decide whether
			// to reopen the dialog.
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			// Width and height are stored only for a resizable dialog, so open falls back to pack
			// when they are absent.
			if (editor.isResizable()) {
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}

}
