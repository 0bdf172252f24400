/*
 * Shows Cyreno's rooms as a grid of room panels, with a side pane for tunnel blocks and meta
 * tiles, and opens the shared editors on arrays read from the data model. createDataModel has to
 * run before the menu actions, reopenEditors or updateUIcomponents, because they all read
 * dataModel. The first updateUIcomponents call builds the grid, the side pane and
 * metaTilesetPanel, and later calls replace only the room panels. settingChanged uses
 * metaTilesetPanel, so it relies on that first call. The TAB key dispatcher and the toolbar
 * toggles share one mode and act through the same button listeners.
 */
package cyreno;

import common.MenuItem;
import common.Properties;

import data.MetaTileset;
import data.NameTable;
import data.Palette;
import data.TextData;
import data.Tiles;
import data.Tileset;

import editormodels.GameDataModel;
import editormodels.GameEditorModel;
import editormodels.GameEditorModelManager;

import editors.MetaTilesetEditor;
import editors.NameTableEditor;
import editors.PaletteEditor;
import editors.TextEditor;
import editors.TextProvider;
import editors.TileEditor;
import editors.CyrenoEd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import panels.MetaTilesetPanel;

import rom.RomManager;

import cyreno.data.Room;
import cyreno.data.TunnelBlock;
import cyreno.panels.RoomPanel;
import cyreno.widgets.TunnelBlockList;

/**
 * Editor model for Cyreno. It owns the room grid, the tunnel block list and the meta tileset
 * panel, and it opens the shared editors on data from CyrenoDataModel.
 */
public class CyrenoEditorModel implements GameEditorModel, CyrenoAddresses
{

	/**
	 * The frame that every editor is opened against, and that the room grid and side pane are
	 * added to.
	 */
	private final JFrame window;
	/**
	 * Stays null until createDataModel runs, and every menu action and UI build reads through it.
	 */
	private CyrenoDataModel dataModel;

	/**
	 * Stays null until the first updateUIcomponents call, which uses that null to decide between
	 * building and rebuilding.
	 */
	private JPanel roomPanelsPanel;

	private TunnelBlockList tunnelBlockList;
	private MetaTilesetPanel metaTilesetPanel;
	/**
	 * Has the same shape as the rooms array, with a null entry wherever a room is not valid, so
	 * every loop over it checks for null.
	 */
	private RoomPanel[][] roomPanels;

	/**
	 * Tab 0 holds the tunnel block list and tab 1 holds the meta tileset panel; room panel
	 * selection is on only while tab 1 is shown.
	 */
	private JTabbedPane layoutEditingPane;
	private JToggleButton buttonEntityEditing;
	private JToggleButton buttonLayoutEditing;


	// ##################################################################################################################

	public CyrenoEditorModel(JFrame frame)
	{
		window = frame;

		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// The dispatcher is registered with the current keyboard focus manager, so it sees key
		// events from every window of the application.
		focusManager.addKeyEventDispatcher(new KeyEventDispatcher() {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event)
			{
				// Keys typed in other windows, such as the open editors, are left alone.
				if (!window.isFocused())
					return false;

				// TAB toggles between entity and layout editing
				if (event.getKeyCode() == KeyEvent.VK_TAB && event.getID() == KeyEvent.KEY_PRESSED) {
					// doClick runs the toggle's action listener, so TAB changes the RoomPanel mode
					// and the pane's visibility just as a toolbar click does, and the ButtonGroup
					// deselects the other toggle.
					if (buttonEntityEditing.isSelected())
						buttonLayoutEditing.doClick();
					else if (buttonLayoutEditing.isSelected())
						buttonEntityEditing.doClick();
				}

				// Returning false lets the event carry on through normal dispatch, so TAB is
				// observed here but not consumed.
				return false;
			}
		});
	}

	// ##################################################################################################################

	@Override
	public GameDataModel getDataModel()
	{
		return dataModel;
	}

	@Override
	public void createDataModel()
	{
		// Each call replaces the model, and every getter below reads whichever model is current.
		dataModel = new CyrenoDataModel();
	}


	// #######################################################	Menus Area	###################################################### //
	@Override
	public List<MenuItem> getEditorMenuItems()
	{
		List<MenuItem> items = new ArrayList<>();

		MenuItem menuPalette = new MenuItem(TextProvider.get("MenuPalette"));
		items.add(menuPalette);
		menuPalette.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				openPaletteEditor(dataModel.getPalettes());
			}
		});

		MenuItem menuTile = new MenuItem(TextProvider.get("MenuTile"));
		items.add(menuTile);
		menuTile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Passes a single selection that holds one tile id, which defaults to zero.
				openTileEditor(window, dataModel.getTiles(), dataModel.getPalettes(), new int[][] { new int[1] });
			}
		});

		MenuItem menuMetaTileset = new MenuItem(TextProvider.get("MenuMetaTileset"));
		items.add(menuMetaTileset);
		menuMetaTileset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				openMetaTilesetEditor();
			}
		});

		MenuItem menuNameTable = new MenuItem(TextProvider.get("MenuNameTable"));
		items.add(menuNameTable);
		menuNameTable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				NameTableEditor.open(window, dataModel.getNameTables(), dataModel.getNameTableTilesets(),
						dataModel.getNameTablePalettes(), CyrenoEd.getProperties());
			}
		});

		MenuItem menuText = new MenuItem(TextProvider.get("MenuText"));
		items.add(menuText);
		menuText.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Palette[] palettes = dataModel.getPalettes();
				Tiles[] tiles = dataModel.getTiles();
				// The text editor's tileset joins Tiles groups 7 and 20 in that order, with
				// palette 15 and group 20 also passed separately; reopenEditors builds the same
				// set, so both places have to change together.
				Tileset tileset = new Tileset(tiles[7]);
				tileset.addTiles(tiles[20]);
				TextEditor.open(window, dataModel.getTextData(), tileset, palettes[15], tiles[20], CyrenoEd.getProperties());
			}
		});

		return items;
	}

	@Override
	public List<MenuItem> getRunInEmulatorMenuItems()
	{
		MenuItem runROMStartGame = new MenuItem(TextProvider.get("MenuRunROMinEmulatorAndStartGame"));
		runROMStartGame.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				runInEmulatorAndStartGame();
			}
		});
		// F2 with no modifier runs the action even while the menu is closed.
		runROMStartGame.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));

		// Arrays.asList gives a fixed-size list, so callers can read it but cannot add to it.
		List<MenuItem> items = Arrays.asList(new MenuItem[] {
				runROMStartGame
		});
		return items;
	}

	@Override
	public List<MenuItem> getImportExportMenuItems()
	{
		// An empty fixed-size list, so this game offers no import or export entries.
		List<MenuItem> items = Arrays.asList(new MenuItem[0]);
		return items;
	}

	@Override
	public void installEditMenuItems(JMenu listMenu)
	{

	}

	// ==================================================================================================================

	public static void openTileEditor(JFrame window, Tiles[] tiles, Palette[] palettes, int[][] selectedTileIds)
	{
		// Tile names are each Tiles group's toString, kept in array order.
		String[] tileNames = new String[tiles.length];
		for (int i = 0; i < tileNames.length; i++)
			tileNames[i] = tiles[i].toString();

		String[] paletteNames = new String[palettes.length];
		for (int i = 0; i < paletteNames.length; i++)
			paletteNames[i] = String.format("%s %02X", TextProvider.get("Palette"), i + 1);

		TileEditor.open(window, tiles, palettes, 0, selectedTileIds, tileNames, paletteNames, CyrenoEd.getProperties());
	}

	public void openPaletteEditor(Palette[] palettes)
	{
		String[] titles = new String[palettes.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = String.format("%s %02X", TextProvider.get("Palette"), i + 1);

		PaletteEditor.open(window, palettes, 0, titles, CyrenoEd.getProperties());
	}

	public static void openNameTableEditor(JFrame window, NameTable[] nameTables, Tileset[] tilesets, Palette[] palettes)
	{
		NameTableEditor.open(window, nameTables, tilesets, palettes, CyrenoEd.getProperties());
	}

	public void openMetaTilesetEditor()
	{
		Palette[] palettes = dataModel.getPalettes();
		// Copies palettes 1, 2 and 3 (i = 0..2 gives 1 + i), so the data model needs at least four
		// palettes.
		Palette[] mtsEditorPalettes = new Palette[3];
		for (int i = 0; i < mtsEditorPalettes.length; i++)
			mtsEditorPalettes[i] = palettes[1 + i];
		MetaTilesetEditor.open(window, dataModel.getMetaTileset(), dataModel.getTilesets(), mtsEditorPalettes, CyrenoEd.getProperties());
	}

	@Override
	public void reopenEditors()
	{
		Properties properties = CyrenoEd.getProperties();

		Palette[] palettes = dataModel.getPalettes();
		Tiles[] tiles = dataModel.getTiles();
		NameTable[] nameTables = dataModel.getNameTables();
		Tileset[] ntTilesets = dataModel.getNameTableTilesets();
		Palette[] ntPalettes = dataModel.getNameTablePalettes();
		TextData textData = dataModel.getTextData();

		// The key is built from the class name, for example "Window" + "MetaTilesetEditor" +
		// "Open". Boolean.parseBoolean gives false for null, so an editor with no saved key stays
		// closed.
		if (Boolean.parseBoolean(properties.getProperty("Window" + MetaTilesetEditor.class.getSimpleName() + "Open"))) {
			openMetaTilesetEditor();
		}
		if (Boolean.parseBoolean(properties.getProperty("Window" + NameTableEditor.class.getSimpleName() + "Open"))) {
			openNameTableEditor(window, nameTables, ntTilesets, ntPalettes);
		}
		if (Boolean.parseBoolean(properties.getProperty("Window" + PaletteEditor.class.getSimpleName() + "Open"))) {
			openPaletteEditor(palettes);
		}
		if (Boolean.parseBoolean(properties.getProperty("Window" + TextEditor.class.getSimpleName() + "Open"))) {
			// Builds the same tileset as the Text menu action: Tiles 7 then 20, with palette 15.
			Tileset tileset = new Tileset(tiles[7]);
			tileset.addTiles(tiles[20]);
			TextEditor.open(window, textData, tileset, palettes[15], tiles[20], properties);
		}
		if (Boolean.parseBoolean(properties.getProperty("Window" + TileEditor.class.getSimpleName() + "Open"))) {
			openTileEditor(window, tiles, palettes, new int[][] { new int[1] });
		}

		// The main window is shown only after the editors that were marked open have been
		// reopened.
		window.setVisible(true);
	}

	@Override
	public void destroyEditors()
	{
		// States are saved first, so the stored open flags still describe the editors as they were
		// before they are torn down.
		saveEditorStates();

		MetaTilesetEditor.destroy();
		NameTableEditor.destroy();
		PaletteEditor.destroy();
		TextEditor.destroy();
		TileEditor.destroy();
	}

	@Override
	public void closeEditors()
	{
		// Saving before closing keeps each editor's open flag from its pre-close state.
		saveEditorStates();

		MetaTilesetEditor.close();
		NameTableEditor.close();
		PaletteEditor.close();
		TextEditor.close();
		TileEditor.close();
	}

	@Override
	public void saveEditorStates()
	{
		// The saves run in a fixed order; an exception in one skips the ones after it and is not
		// reported.
		try {
			Properties properties = CyrenoEd.getProperties();

			MetaTilesetEditor.saveState(properties);
			NameTableEditor.saveState(properties);
			PaletteEditor.saveState(properties);
			TextEditor.saveState(properties);
			TileEditor.saveState(properties);
		} catch (Exception e) {
		}
	}

	// ==================================================================================================================

	@Override
	public Runnable createAnimationUpdater()
	{
		// The updater does nothing, so animation ticks have no effect for this game.
		return new Runnable() {
			@Override
			public void run()
			{
			}
		};
	}

	@Override
	public void installToolBarButtons(JToolBar toolBar)
	{
		// The group keeps the two toggles mutually exclusive. Entity starts selected, which
		// matches the layout pane starting hidden.
		final ButtonGroup userModes = new ButtonGroup();

		buttonEntityEditing = new JToggleButton("Entity", true);
		// A non-focusable toggle does not take keyboard focus when clicked.
		buttonEntityEditing.setFocusable(false);
		buttonEntityEditing.setMargin(new Insets(0, 0, 0, 0));
		buttonEntityEditing.setToolTipText(TextProvider.get("ToolbarModeEntity"));
		buttonEntityEditing.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				RoomPanel.setMode(RoomPanel.MODE_ENTITY_EDITING);
				// The pane exists only after the first updateUIcomponents call; before that, only
				// the RoomPanel mode changes.
				if (layoutEditingPane != null)
					layoutEditingPane.setVisible(false);
			}
		});
		userModes.add(buttonEntityEditing);
		toolBar.add(buttonEntityEditing);

		buttonLayoutEditing = new JToggleButton("Layout");
		buttonLayoutEditing.setFocusable(false);
		buttonLayoutEditing.setMargin(new Insets(4, 0, 4, 0));
		buttonLayoutEditing.setToolTipText(TextProvider.get("ToolbarModeLayout"));
		buttonLayoutEditing.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				RoomPanel.setMode(RoomPanel.MODE_LAYOUT_EDITING);
				if (layoutEditingPane != null)
					layoutEditingPane.setVisible(true);
			}
		});
		userModes.add(buttonLayoutEditing);
		toolBar.add(buttonLayoutEditing);
	}

	// ##################################################################################################################

	@Override
	public void settingChanged(String setting, boolean value)
	{
		// Only the IntegerScaling setting is handled. The editors are closed before the meta
		// tileset panel is rescaled, and that panel must already have been built.
		if ("IntegerScaling".equals(setting)) {
			closeEditors();
			metaTilesetPanel.setIntegerScaling(value);
		}
	}

	// =========================================	 Static helper methods 		===========================================- //

	public static CyrenoEditorModel getInstance()
	{
		// The cast holds only while the manager's current model is a CyrenoEditorModel.
		return (CyrenoEditorModel) GameEditorModelManager.getGameEditorModel();
	}

	/**
	 * Always true for this game.
	 */
	public static boolean hasMetaTilesetsPerLevel()
	{
		return true;
	}

	/**
	 * Always true for this game.
	 */
	public static boolean moveMetaTilesets()
	{
		return true;
	}

	// ##################################################################################################################

	public static void decompressRooms()
	{
		// Goes through getInstance, so it acts on the data model of whichever model the manager
		// currently holds.
		getInstance().dataModel.decompressRooms();
	}

	/**
	 * Bound to F2 in getRunInEmulatorMenuItems. The pairs must match the listed hacks in
	 * CyrenoHacks.
	 */
	private static void runInEmulatorAndStartGame()
	{
		// same patches as the SkipTitleScreen and SkipMissionBriefing hacks
		CyrenoEd.runInEmulator(new int[][] {
				{ 0x003C, 0xA9 },
				{ 0x003D, 0x0A },
				{ 0x0AFA, 0x0B },
		});
	}

	@Override
	public void updateUIcomponents()
	{
		// Read on every call, so a rebuild picks up rooms and meta tiles from the current data
		// model.
		MetaTileset metaTileset = dataModel.getMetaTileset();
		Room[][] rooms = dataModel.getRooms();

		// The first call builds everything; the else branch keeps the side pane and
		// metaTilesetPanel and replaces only the room panels.
		if (roomPanelsPanel == null) {
			final Palette[] palettes = dataModel.getPalettes();
			final Tileset[] tilesets = dataModel.getTilesets();

			// Column count comes from rooms[0], so this assumes at least one row and that all rows
			// have the same length.
			roomPanels = new RoomPanel[rooms.length][rooms[0].length];
			// GridLayout fills cells row by row in the order components are added, so each slot
			// adds exactly one component, with an empty JPanel standing in for an invalid room to
			// keep the grid aligned.
			roomPanelsPanel = new JPanel(new GridLayout(roomPanels.length, roomPanels[0].length));
			JScrollPane roomPanelsScroller = new JScrollPane(roomPanelsPanel);
			// These increments equal the 16-wide, 32-tall meta tile cell used in the Alt+click
			// lookup below.
			roomPanelsScroller.getHorizontalScrollBar().setUnitIncrement(16);
			roomPanelsScroller.getVerticalScrollBar().setUnitIncrement(32);
			window.add(roomPanelsScroller, BorderLayout.CENTER);

			for (int i = 0; i < rooms.length; i++) {
				for (int j = 0; j < rooms[i].length; j++) {
					if (rooms[i][j].isValid()) {
						// Copies of the loop indices, since the listeners below can capture only
						// effectively final values.
						final int row = i, col = j;

						roomPanels[i][j] = new RoomPanel(rooms[i][j], metaTileset);
						roomPanels[i][j].setAdditionalTransferHandler(window.getTransferHandler());
						roomPanelsPanel.add(roomPanels[i][j]);
						// Only rows above 0 get the listener, so hovering over row 0 keeps
						// whatever tileset was last shown. Row i reads the byte at 0x13714 + i and
						// uses byte - 1 as the tileset index and the byte itself as the palette
						// index: a byte of 3 picks tilesets[2] and palettes[3].
						if (i > 0) {
							// show the tileset and palette of this row's level
							roomPanels[i][j].addMouseMotionListener(new MouseMotionAdapter() {
								@Override
								public void mouseMoved(MouseEvent e)
								{
									metaTilesetPanel.setTileset(metaTileset, tilesets[RomManager.StaticAccess.readByte(0x13714 + row) - 1],
											palettes[RomManager.StaticAccess.readByte(0x13714 + row)]);
								}
							});
						}

						roomPanels[i][j].addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent e)
							{
								// A press in one panel clears the selection in every other panel,
								// so a selection lives in only one room at a time.
								for (int k = 0; k < rooms.length; k++) {
									for (int j = 0; j < rooms[k].length; j++) {
										if (roomPanels[k][j] != null
												&& (k != row
														|| j != col)) {
											roomPanels[k][j].clearSelection();
										}
									}
								}
							}
						});
						// Alt+click in layout mode samples the meta tile under the cursor into the Room
						// tab, which hands it on to every room panel.
						roomPanels[i][j].addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e)
							{
								// This works only because the panel fires its action while a
								// MouseEvent is being dispatched, so the current AWT event can be
								// taken as that MouseEvent.
								MouseEvent m = (MouseEvent) EventQueue.getCurrentEvent();
								// The point is converted into this panel's coordinates before the
								// screen-to-cell conversion. The cell index is (y / 32) * 16 + x /
								// 16: if toScreenX gives 40 and toScreenY gives 70, the index is 2
								// * 16 + 2 = 34.
								Point p = SwingUtilities.convertPoint(m.getComponent(), m.getPoint(), roomPanels[row][col]);
								metaTilesetPanel.setSelectedMetaTile(rooms[row][col].getMetaTiles()[(roomPanels[row][col].toScreenY(p.y) / 32) * 16
										+ roomPanels[row][col].toScreenX(p.x) / 16]);
							}
						});
					} else {
						roomPanelsPanel.add(new JPanel());
					}
				}
			}

			Tiles[] tiles = dataModel.getTiles();
			TunnelBlock[] tunnelBlocks = dataModel.getTunnelBlocks();
			// The tunnel tileset joins Tiles 32, 37 and the last group, in that order, and is
			// drawn with palette 0.
			Tileset tileset = new Tileset(tiles[32]);
			tileset.addTiles(tiles[37]);
			tileset.addTiles(tiles[tiles.length - 1]);

			layoutEditingPane = new JTabbedPane();
			// Starts hidden to match the Entity mode the toolbar starts in.
			layoutEditingPane.setVisible(false);
			tunnelBlockList = new TunnelBlockList(tunnelBlocks, tileset, palettes[0]);
			tunnelBlockList.setBackground(Color.LIGHT_GRAY);
			layoutEditingPane.addTab(TextProvider.get("TabTunnel"), tunnelBlockList);

			// Starts on Tiles 33 and palette 1, until the mouse moves over a room row above 0.
			metaTilesetPanel = new MetaTilesetPanel(metaTileset, new Tileset(tiles[33]), palettes[1]);
			// Picking a meta tile in the panel pushes its index to every existing room panel.
			metaTilesetPanel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					for (int i = 0; i < roomPanels.length; i++) {
						for (int j = 0; j < roomPanels[i].length; j++) {
							if (roomPanels[i][j] != null) {
								roomPanels[i][j].setSelectedMetaTile(metaTilesetPanel.getSelectedMetaTileIndex());
							}
						}
					}
				}
			});
			metaTilesetPanel.setSelectedMetaTile(metaTilesetPanel.getSelectedMetaTileIndex());
			layoutEditingPane.addTab(TextProvider.get("TabRoom"), new JScrollPane(metaTilesetPanel));
			window.add(layoutEditingPane, BorderLayout.EAST);

			// Switching tabs turns selection on in every room panel only when the Room tab (index
			// 1) is shown.
			layoutEditingPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e)
				{
					for (int i = 0; i < roomPanels.length; i++) {
						for (int j = 0; j < roomPanels[i].length; j++) {
							if (roomPanels[i][j] != null) {
								roomPanels[i][j].setSelectionEnabled(layoutEditingPane.getSelectedIndex() == 1);
							}
						}
					}
				}
			});
		} else {
			// Everything is removed and re-added in the same row-major order, so the grid's rows
			// and columns stay as they were set on the first call.
			roomPanelsPanel.removeAll();

			for (int i = 0; i < rooms.length; i++) {
				for (int j = 0; j < rooms[i].length; j++) {
					// The old panel stops listening to its room, and an invalid slot keeps no panel.
					if (roomPanels[i][j] != null) {
						roomPanels[i][j].dispose();
						roomPanels[i][j] = null;
					}
					if (rooms[i][j].isValid()) {
						roomPanels[i][j] = new RoomPanel(rooms[i][j], metaTileset);
						// what the first call hands each panel, and the current tab's selection state
						roomPanels[i][j].setAdditionalTransferHandler(window.getTransferHandler());
						roomPanels[i][j].setSelectionEnabled(layoutEditingPane.getSelectedIndex() == 1);
						roomPanels[i][j].setSelectedMetaTile(metaTilesetPanel.getSelectedMetaTileIndex());
						roomPanelsPanel.add(roomPanels[i][j]);
						if (i > 0) {
							final int row = i;
							roomPanels[i][j].addMouseMotionListener(new MouseMotionAdapter() {
								@Override
								public void mouseMoved(MouseEvent e)
								{
									// Unlike the first call's listener, this one reads palettes,
									// tilesets and the meta tileset when the event happens, so it
									// follows later data model changes.
									Palette[] palettes = dataModel.getPalettes();
									Tileset[] tilesets = dataModel.getTilesets();
									metaTilesetPanel.setTileset(dataModel.getMetaTileset(),
											tilesets[RomManager.StaticAccess.readByte(0x13714 + row) - 1],
											palettes[RomManager.StaticAccess.readByte(0x13714 + row)]);
								}
							});
						}
						// Captured copies of the indices for the press and Alt+click listeners.
						final int row = i, col = j;
						roomPanels[i][j].addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent e)
							{
								// clears the selection in every other room
								for (int k = 0; k < rooms.length; k++) {
									for (int l = 0; l < rooms[k].length; l++) {
										if (roomPanels[k][l] != null && (k != row || l != col)) {
											roomPanels[k][l].clearSelection();
										}
									}
								}
							}
						});
						roomPanels[i][j].addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e)
							{
								// Alt+click samples the meta tile under the cursor, as on the first call
								MouseEvent m = (MouseEvent) EventQueue.getCurrentEvent();
								Point p = SwingUtilities.convertPoint(m.getComponent(), m.getPoint(), roomPanels[row][col]);
								metaTilesetPanel.setSelectedMetaTile(rooms[row][col].getMetaTiles()[(roomPanels[row][col].toScreenY(p.y) / 32) * 16
										+ roomPanels[row][col].toScreenX(p.x) / 16]);
							}
						});
					} else {
						roomPanelsPanel.add(new JPanel());
					}
				}
			}
			// Revalidating makes the container lay out again after its children are replaced.
			roomPanelsPanel.revalidate();
		}
	}
}
