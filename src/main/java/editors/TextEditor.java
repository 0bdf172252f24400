/*
 * Shows one shared dialog for viewing and editing text entries. A combo box of text handles picks
 * the message that the central panel draws, and an Edit menu sends undo and redo to the undo
 * manager and copy and paste to the panel. The static open, close, destroy and saveState methods
 * all act on the single instance in a static field, so only the first open builds the dialog and
 * later calls rebind it to new data. A listener on the current text data refreshes the selected
 * entry's name after each change.
 */
package editors;

import changes.Change;
import changes.ChangeListener;
import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.TextData;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.TextPanel;

public class TextEditor extends JDialog {
	/**
	 * Null until the first open and again after destroy, which makes the next open build a fresh
	 * dialog.
	 */
	private static TextEditor editor = null;
	
	private final JComboBox<TextData.TextHandle> textSelection;
	private final TextPanel textPanel;
	
	private TextData textData;
	/**
	 * Same vector the combo box model was built on, so open changes the listed entries by clearing
	 * and refilling this vector instead of replacing the model.
	 */
	private Vector<TextData.TextHandle> textHandles;
	
	/**
	 * Registered on whichever text data is current; after any change it has the selected handle
	 * recompute its name and repaints the combo box so the new name shows.
	 */
	private final ChangeListener textDataChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			((TextData.TextHandle) textSelection.getSelectedItem()).updateName();
			textSelection.repaint();
		}
	};
	
	private TextEditor(TextData textData, Tileset tileset, Palette palette, Tiles tiles) {
		super();
		setTitle(TextProvider.get("TitleText"));
		
		this.textData = textData;
		this.textData.addChangeListener(textDataChangeListener);
		
		setLayout(new BorderLayout());
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());
		
		textHandles = textData.getTextHandles();
		textSelection = new JComboBox<TextData.TextHandle>(textHandles);
		textSelection.setFocusable(false);
		textSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				textPanel.setMessageToShow((TextData.TextHandle) textSelection.getSelectedItem());
			}
		});
		add(textSelection, BorderLayout.NORTH);
		
		textPanel = new TextPanel(textData, tileset, palette, tiles);
		add(textPanel, BorderLayout.CENTER);
		
		// Only Alt with the wheel zooms, in whole steps, then repacks to the panel's new preferred
		// size; the event is consumed either way. Zooming in from 2.0 gives (int)3.5 = 3 and from
		// 2.6 gives (int)4.1 = 4; zooming out from 3.0 gives (int)2.5 = 2, and from 1.0 gives 0,
		// which Math.max raises to 1.
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent event) {
				if (event.getUnitsToScroll() < 0) {
					if (event.isAltDown()) {
						float scale = Math.max(1, (int)(textPanel.getScale() + 1.5f));
						textPanel.setPreferredScale(scale);
						pack();
					}
				} else if (event.getUnitsToScroll() > 0) {
					if (event.isAltDown()) {
						float scale = Math.max(1, (int)(textPanel.getScale() - 0.5f));
						textPanel.setPreferredScale(scale);
						pack();
					}
				}
				event.consume();
			}
		});
	}
	
	/**
	 * Undo and redo work on the history the undo manager keeps for the current text data, read
	 * through the field at click time, so they follow data swapped in by open.
	 */
	private JMenu makeMenuEdit() {
		JMenu menuEdit = new JMenu(TextProvider.get("MenuEdit"));
		// edit:undo
		MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"));
		menuEdit.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().undo(textData);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// edit:redo
		MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"));
		menuEdit.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				UndoRedoManager.getInstance().redo(textData);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menuEdit.addSeparator();
		// edit:copy
		MenuItem menuItemCopy = new MenuItem(TextProvider.get("Copy"));
		menuEdit.add(menuItemCopy);
		menuItemCopy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				textPanel.copyToClipboard();
			}
		});
		menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// edit:paste
		MenuItem menuItemPaste = new MenuItem(TextProvider.get("Paste"));
		menuEdit.add(menuItemPaste);
		menuItemPaste.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				textPanel.pasteFromClipboard();
			}
		});
		menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// menu listener
		menuEdit.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				menuItemUndo.setEnabled(UndoRedoManager.getInstance().canUndo(textData));
				menuItemRedo.setEnabled(UndoRedoManager.getInstance().canRedo(textData));
				menuItemPaste.setEnabled(textPanel.canPasteFromClipboard());
			}
			@Override
			public void menuDeselected(MenuEvent event) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemPaste.setEnabled(true);
			}
			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});
		return menuEdit;
	}
	
	/**
	 * First call builds the dialog and reads bounds from keys such as WindowTextEditorX, centring
	 * on the parent or packing when reading throws NumberFormatException. Later calls swap in the
	 * new data. Either way it recentres if no screen holds the window and applies integer scaling,
	 * which is off unless the property reads true.
	 */
	public static void open(JFrame parent, TextData textData, Tileset tileset, Palette palette, Tiles tiles, Properties properties) {
		if (editor == null) {
			editor = new TextEditor(textData, tileset, palette, tiles);
			// set size and position from properties
			try {
				editor.setLocation(
					properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
					properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException excX) {
				editor.setLocationRelativeTo(parent);
			}
			try {
				editor.setSize(
					properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
					properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException excY) {
				editor.pack();
			}
		} else {
			// remove old change listener
			if (editor.textData != null && editor.textData != textData) {
				editor.textData.removeChangeListener(editor.textDataChangeListener);
			}
			// update
			editor.textData = textData;
			editor.textData.addChangeListener(editor.textDataChangeListener);
			editor.textHandles.clear();
			editor.textHandles.addAll(editor.textData.getTextHandles());
			// Needs at least one handle in the new data, otherwise setSelectedIndex throws.
			editor.textSelection.setSelectedIndex(0);
			editor.textPanel.setTextData(textData, tileset, palette, tiles);
		}
		// position center of parent if the original position doesn't fit on any monitor
		if (ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(parent);
		}
		editor.textPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		// open window
		editor.setVisible(true);
	}
	
	/**
	 * Only hides the window; the instance and its data listener stay for the next open.
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}
	
	/**
	 * Unhooks the listener, disposes the window and clears the field; with no instance only the
	 * field is reset.
	 */
	public static void destroy() {
		if (editor != null) {
			editor.textData.removeChangeListener(editor.textDataChangeListener);
			editor.dispose();
		}
		editor = null;
	}
	
	/**
	 * Writes visibility, position and, for a resizable dialog, size under the keys open reads;
	 * nothing is written while no instance exists.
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
