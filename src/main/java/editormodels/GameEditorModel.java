package editormodels;

import common.MenuItem;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JToolBar;

/**
 * The game-specific part of the main window: its data model, menu items, tool bar buttons, views
 * and editor dialogs. The program calls these after it has loaded a ROM the model accepts.
 */
public interface GameEditorModel {

	/** @return the data model made by {@link #createDataModel()} */
	GameDataModel getDataModel();

	/** Makes a new, still unparsed, data model. */
	void createDataModel();

	/** @return the items of the Editors menu */
	List<MenuItem> getEditorMenuItems();

	/** @return the items of the File &gt; Run In Emulator menu */
	List<MenuItem> getRunInEmulatorMenuItems();

	/** @return the import and export items of the File menu (may be empty and fixed-size) */
	List<MenuItem> getImportExportMenuItems();

	/** Adds the model's own items to the main window's Edit menu. */
	void installEditMenuItems(JMenu listMenu);

	/** Opens the editors whose saved state says they were open, then shows the main window. */
	void reopenEditors();

	/** Saves the editors' states and disposes of them. */
	void destroyEditors();

	/** Saves the editors' states and hides them. */
	void closeEditors();

	/** Writes the editors' window states into the program's properties. */
	void saveEditorStates();

	/** @return a task that advances the animations by one step */
	Runnable createAnimationUpdater();

	/** Adds the model's buttons to the main window's tool bar. */
	void installToolBarButtons(JToolBar toolBar);

	/** Applies a changed setting, e.g. "IntegerScaling". */
	void settingChanged(String setting, boolean value);

	/** Builds (first call) or rebuilds the main window's views of the data. */
	void updateUIcomponents();
}
