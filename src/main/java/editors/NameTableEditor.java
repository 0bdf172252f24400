/*
 * Shows a single shared dialog for editing name tables: three combo boxes pick the name table,
 * tileset and palette, and the selection listener pushes that trio into the name table panel and
 * the tileset panel. Clicking a tileset tile writes it into the name table's selected entry, while
 * the flip, palette, priority and flag controls change that entry's attribute byte. Selecting an
 * entry decodes its bytes back into those controls. The static open, close, destroy and saveState
 * methods manage the one instance and keep its window position and size in Properties.
 */
package editors;

import changes.UndoRedoManager;

import common.ComponentWrapper;
import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.CompressedNameTable;
import data.NameTable;
import data.Palette;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

import panels.NameTablePanel;
import panels.TilesetPanel;

/**
 * Editor dialog for name tables
 */
public class NameTableEditor extends JDialog {
    /**
     * The only instance, created lazily by open and cleared by destroy; close and saveState do
     * nothing until open has run.
     */
    private static NameTableEditor editor;
    /**
     * Replaced as a whole by open when the dialog is reused; the combo box indices are used to
     * index these arrays.
     */
    private NameTable[] nameTables;
    private Tileset[] tilesets;
    private Palette[] palettes;
    private final NameTablePanel nameTable;
    private final TilesetPanel tileset;
    /**
     * Holds the attribute controls; it starts hidden and is shown only for name tables whose flags
     * are not fixed.
     */
    private final JPanel northSouth;
    private final JComboBox<NameTable> nameTableSelection;
    private final JComboBox<Tileset> tilesetSelection;
    private final JComboBox<String> paletteSelection;

    /**
     * Each array must have at least one element, since index 0 of every array seeds the two panels
     * below.
     */
    private NameTableEditor(NameTable[] nameTables, Tileset[] tilesets, Palette[] palettes) {
        setTitle(TextProvider.get("TitleNameTable"));
        this.nameTables = nameTables;
        this.tilesets = tilesets;
        this.palettes = palettes;
        setLayout(new BorderLayout());

        JMenuBar bar = new JMenuBar();
        setJMenuBar(bar);
        bar.add(makeMenuEdit());

        this.nameTableSelection = new JComboBox<>(nameTables);
        this.tilesetSelection = new JComboBox<>(tilesets);
        String[] paletteNames = new String[palettes.length];
        // Labels are numbered from one in two hex digits, so i = 9 gives the palette label
        // followed by "0A".
        for (int i = 0; i < paletteNames.length; i++) {
            paletteNames[i] = String.format("%s %02X", TextProvider.get("Palette"), i+1);
        }
        this.paletteSelection = new JComboBox<>(paletteNames);
        this.nameTable = new NameTablePanel(nameTables[0], tilesets[0], palettes[0]);
        this.nameTable.setBorder(BorderFactory.createLoweredBevelBorder());
        this.tileset = new TilesetPanel(tilesets[0], palettes[0]);
        this.tileset.setMatchParentWidth(true);
        this.nameTable.setScaleParent(this.tileset);
        this.tileset.setSelectionEnabled(true);
        // One listener shared by all three combo boxes, so any change rebuilds both panels from
        // the current trio of selections.
        ActionListener selectionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checks each index against the current arrays, because open can replace the
                // arrays while the combo boxes keep the items they were built with.
                if (nameTableSelection.getSelectedIndex() < NameTableEditor.this.nameTables.length &&
                        tilesetSelection.getSelectedIndex() < NameTableEditor.this.tilesets.length &&
                        paletteSelection.getSelectedIndex() < NameTableEditor.this.palettes.length) {
                    nameTable.setNameTable(NameTableEditor.this.nameTables[nameTableSelection.getSelectedIndex()],
                            NameTableEditor.this.tilesets[tilesetSelection.getSelectedIndex()],
                            NameTableEditor.this.palettes[paletteSelection.getSelectedIndex()]);
                    nameTable.setSelectedTile(0);
                    // Hides the attribute controls for tables whose flags are fixed, since those
                    // entries take no per-entry attributes.
                    northSouth.setVisible(!NameTableEditor.this.nameTables[nameTableSelection.getSelectedIndex()].isFlagsFixed());
                    // Picking tiles from the tileset is turned off for compressed name tables.
                    tileset.setSelectionEnabled(
                            !(NameTableEditor.this.nameTables[nameTableSelection.getSelectedIndex()] instanceof CompressedNameTable));
                    tileset.setTileset(NameTableEditor.this.tilesets[tilesetSelection.getSelectedIndex()],
                            NameTableEditor.this.palettes[paletteSelection.getSelectedIndex()]);
                    // Resizes the dialog, because a new name table or tileset can change the
                    // panels' preferred sizes.
                    pack();
                }
            }
        };
        // A tileset click writes the chosen tile into the name table at its current selection.
        this.tileset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.setTile(tileset.getSelectedTile());
            }
        });
        this.nameTableSelection.addActionListener(selectionListener);
        this.tilesetSelection.addActionListener(selectionListener);
        this.paletteSelection.addActionListener(selectionListener);
        // With a single name table there is nothing to choose, so its combo box is hidden.
        this.nameTableSelection.setVisible(nameTables.length > 1);
        JPanel topPanel = new JPanel(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        JPanel selectionPanel = new JPanel(new GridLayout(3, 1));
        selectionPanel.add(this.nameTableSelection);
        selectionPanel.add(this.tilesetSelection);
        selectionPanel.add(this.paletteSelection);
        topPanel.add(selectionPanel, BorderLayout.NORTH);
        JPanel bottomPanel = new JPanel(new BorderLayout());
        // Assigned after selectionListener has captured it; the listener reads it only when a
        // combo box fires, which happens after the constructor ends.
        this.northSouth = new JPanel(new GridLayout(4, 1));
        this.northSouth.setVisible(false);
        topPanel.add(ComponentWrapper.wrapComponent(this.northSouth), BorderLayout.SOUTH);

        JButton flipHButton = new JButton(TextProvider.get("FlipH"));
        flipHButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.flipH();
            }
        });
        JButton flipVButton = new JButton(TextProvider.get("FlipV"));
        flipVButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.flipV();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(flipHButton);
        buttonPanel.add(flipVButton);
        this.northSouth.add(buttonPanel);

        JPanel palettePanel = new JPanel(new GridLayout(1, 2));
        northSouth.add(palettePanel);
        final JRadioButton palette0 = new JRadioButton(TextProvider.get("Palette") + " 0");
        final JRadioButton palette1 = new JRadioButton(TextProvider.get("Palette") + " 1");
        ButtonGroup group = new ButtonGroup();
        group.add(palette0);
        group.add(palette1);
        palettePanel.add(palette0);
        palettePanel.add(palette1);
        palette0.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.setPalette(0);
            }
        });
        palette1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.setPalette(1);
            }
        });

        final JCheckBox priority = new JCheckBox(TextProvider.get("Foreground"));
        northSouth.add(priority);
        priority.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.setPriority(priority.isSelected());
            }
        });

        JPanel flagsPanel = new JPanel();
        // Labels come from keys Attribute0 to Attribute7, one per value of the three flag bits.
        String[] attributeNames = new String[8];
        for (int i = 0; i < attributeNames.length; i++) {
            attributeNames[i] = TextProvider.get("Attribute" + i);
        }
        final JComboBox<String> flags = new JComboBox<>(attributeNames);
        flagsPanel.add(flags);
        this.northSouth.add(flagsPanel);
        flags.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Moves the chosen index into bits 5 to 7 of the attribute byte: index 3 becomes
                // 0x60, the reverse of the shift right by five below.
                nameTable.setFlags(flags.getSelectedIndex() << 5);
            }
        });

        topPanel.add(ComponentWrapper.wrapComponent(this.nameTable), BorderLayout.CENTER);
        add(this.tileset, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
        // Decodes the selected entry into the controls: bit 3 of the attribute byte picks palette
        // 1, bit 4 sets priority, bits 5 to 7 give the flag index, and bit 0 is the ninth bit of
        // the tile number. For attribute 0x29 and tile byte 0x40 this selects palette 1, clears
        // priority, picks flag index 1 and selects tile 0x140.
        this.nameTable.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] tile = nameTable.getSelectedTile();
                if ((tile[1] & 0x08) != 0) {
                    palette1.setSelected(true);
                } else {
                    palette0.setSelected(true);
                }
                priority.setSelected((tile[1] & 0x10) != 0);
                // An attribute byte of at most 0xFF keeps this index within the eight flag
                // entries.
                flags.setSelectedIndex(tile[1] >> 5);
                tileset.setSelectedTile(((tile[1] & 0x01) << 8) | tile[0]);
            }
        });
        // Starts the dialog with the first entry selected.
        this.nameTable.setSelectedTile(0);
        this.nameTableSelection.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Pressing P in the name table combo box prints the selected table's source in
                // lower-case hex, so 0x1A2B prints "1a2b".
                if (e.getKeyCode() == KeyEvent.VK_P) {
                    System.out.println(Integer.toHexString(NameTableEditor.this.nameTables[nameTableSelection.getSelectedIndex()].getSource()));
                }
            }
        });
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Alt with the wheel up zooms in: scale 2 becomes (int)3.5 = 3. With the wheel
                // down it zooms out: scale 3 becomes 2, and scale 1 would become 0, so it is
                // clamped to 1.
                if (e.getUnitsToScroll() < 0) {
                    if (e.isAltDown()) {
                        float scale = Math.max(1, (int)(tileset.getScale() + 1.5f));
                        tileset.setPreferredScale(scale);
                        // Width matching is switched off so that pack sizes the tileset to the new
                        // preferred scale, then switched back on.
                        tileset.setMatchParentWidth(false);
                        pack();
                        tileset.setMatchParentWidth(true);
                    }
                } else if (e.getUnitsToScroll() > 0) {
                    if (e.isAltDown()) {
                        float scale = Math.max(1, (int)(tileset.getScale() - 0.5f));
                        tileset.setPreferredScale(scale);
                        tileset.setMatchParentWidth(false);
                        pack();
                        tileset.setMatchParentWidth(true);
                    }
                }
                // The event is consumed whether or not Alt is held.
                e.consume();
            }
        });
    }

    /**
     * Undo and redo act on the currently selected name table, so each table keeps its own history
     * in the shared UndoRedoManager.
     */
    private JMenu makeMenuEdit() {
        JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
        menu.setMnemonic('e');

        final MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
        menu.add(menuItemUndo);
        menuItemUndo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UndoRedoManager.getInstance().undo(nameTables[nameTableSelection.getSelectedIndex()]);
            }
        });
        menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
        menu.add(menuItemRedo);
        menuItemRedo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UndoRedoManager.getInstance().redo(nameTables[nameTableSelection.getSelectedIndex()]);
            }
        });
        menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        menu.addSeparator();

        MenuItem menuItem = new MenuItem(TextProvider.get("CopyNameTable"), 'c');
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.copyToClipboard();
            }
        });
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        final MenuItem menuItemPaste = new MenuItem(TextProvider.get("PasteNameTable"), 'p');
        menu.add(menuItemPaste);
        menuItemPaste.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.pasteFromClipboard();
            }
        });
        menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        // Enabled states are worked out only when the menu opens, from the current table's undo
        // and redo state and from the clipboard.
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(nameTables[nameTableSelection.getSelectedIndex()]));
                menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(nameTables[nameTableSelection.getSelectedIndex()]));
                menuItemPaste.setEnabled(nameTable.canPasteFromClipboard());
            }

            @Override
            public void menuDeselected(MenuEvent e) {
                // Re-enabling every item on close keeps the keyboard shortcuts working, since a
                // disabled item ignores its accelerator; the handlers still run when there is
                // nothing to undo, redo or paste.
                menuItemUndo.setEnabled(true);
                menuItemRedo.setEnabled(true);
                menuItemPaste.setEnabled(true);
            }

            @Override
            public void menuCanceled(MenuEvent e) {
                // not interesting for this menu
            }
        });

        return menu;
    }

    /**
     * The first call builds the dialog and restores its geometry from keys such as
     * "WindowNameTableEditorX". A missing or unparsable position centres the dialog on the owner,
     * and an unparsable size falls back to pack. Later calls reuse the instance with the new
     * arrays and reset every selection to index 0.
     */
    public static void open(JFrame owner, NameTable[] tables, Tileset[] tilesets, Palette[] palettes,
                            Properties properties) {
        if (editor == null) {
            editor = new NameTableEditor(tables, tilesets, palettes);
            try {
                editor.setLocation(
                        properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
                        properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
            } catch (NumberFormatException nfe) {
                editor.setLocationRelativeTo(owner);
            }
            try {
                editor.setSize(
                        properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
                        properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
            } catch (NumberFormatException nfe) {
                editor.pack();
            }
        } else {
            // The arrays are swapped before the selections are reset, so the selection listener
            // indexes the new data.
            editor.tilesets = tilesets;
            editor.palettes = palettes;
            editor.nameTables = tables;
            editor.paletteSelection.setSelectedIndex(0);
            editor.nameTableSelection.setSelectedIndex(0);
            editor.tilesetSelection.setSelectedIndex(0);
            editor.pack();
        }
        // Geometry restored from an earlier session may lie on no current screen, so the dialog is
        // moved back onto the owner's screen.
        if (ScreenUtilities.getScreen(editor) == null) {
            // initial position off screen - display on owner screen
            editor.setLocationRelativeTo(owner);
        }
        // parseBoolean yields false when IntegerScaling is absent, so integer scaling is off by
        // default.
        editor.nameTable.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
        editor.tileset.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
        editor.setVisible(true);
    }

    /**
     * Only hides the dialog, so the next open reuses it with its selections and undo menu intact.
     */
    public static void close() {
        if (editor != null) {
            editor.setVisible(false);
        }
    }

    /**
     * Disposes the window and clears the instance, so the next open builds a new dialog from
     * scratch.
     */
    public static void destroy() {
        if (editor != null) {
            editor.dispose();
        }
        editor = null;
    }

    /**
     * Writes the Open flag and the X and Y position, and the width and height only for a resizable
     * window. These are the keys that open reads back.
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
