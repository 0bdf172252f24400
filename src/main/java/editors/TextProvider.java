/*
 * Supplies the user-interface strings by key from a two-layer Properties table: a static
 * initializer fills a defaults layer with English texts, and the live table falls back to it for
 * any key that no language file supplied. setLanguage loads a language file into the live layer.
 * get resolves a key, expands values that begin with '$' into the joined texts of other keys, and
 * reports missing keys or translations on standard error. The two write methods dump either every
 * effective text or only the untranslated ones into files in the home directory.
 */
package editors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public final class TextProvider {
	/**
	 * Its own entries hold the loaded translation; getProperty falls back to the English defaults
	 * passed to its constructor, while get, inherited from Hashtable, sees only the loaded
	 * entries.
	 */
	private static Properties properties;
	
	static {
		// Default English
		final Properties defaultProperties = new Properties();
		// titles
		defaultProperties.setProperty("Title", "CyrenoEd");
		// The defaults layer is filled only here; setLanguage clears or loads only the live layer,
		// so these texts stay the fallback for the whole run.
		defaultProperties.setProperty("TitleGameSettings", "Game Settings");
		defaultProperties.setProperty("TitleLevelSettings", "Level Settings");
		defaultProperties.setProperty("TitleMetaTileset", "CyrenoEd - Metatileset Editor");
		defaultProperties.setProperty("TitleModifyEntity", "Modify Entity");
		defaultProperties.setProperty("TitleNameTable", "CyrenoEd - Name Table Editor");
		defaultProperties.setProperty("TitlePalette", "CyrenoEd - Palette Editor");
		defaultProperties.setProperty("TitleColorChooser", "Color Chooser");
		defaultProperties.setProperty("TitleTileset", "CyrenoEd - Tileset Editor");
		defaultProperties.setProperty("TitleTile", "CyrenoEd - Tile Editor");
		defaultProperties.setProperty("TitleTitleScreen", "CyrenoEd - Title Screen Editor");
		defaultProperties.setProperty("TitleText", "CyrenoEd - Text Editor");
		defaultProperties.setProperty("TitleSprite", "CyrenoEd - Sprite Editor");
		defaultProperties.setProperty("TitleSelectROM", "Select Cyreno ROM File");
		defaultProperties.setProperty("TitleSaveLevelAs", "Save Level As");
		defaultProperties.setProperty("TitleOpenLevel", "Select Level File");
		defaultProperties.setProperty("TitleSelectEmulator", "Select Emulator");
		defaultProperties.setProperty("TitleErrorLoadROM", "Error Loading ROM File");
		defaultProperties.setProperty("TitleErrorLoadFile", "Error Loading File");
		defaultProperties.setProperty("TitleApproveSaveAs", "Approve Save As");
		defaultProperties.setProperty("TitleInvalidType", "Invalid Type");
		defaultProperties.setProperty("TitleExpand", "Expand ROM?");
		defaultProperties.setProperty("TitleSpriteAlign", "Align sprite tiles?");
		defaultProperties.setProperty("TitleLanguageRestart", "Restart?");
		defaultProperties.setProperty("TitleUpdateAvailable", "update available!");
		// toolbar
		defaultProperties.setProperty("ToolbarModeEntity", "Entity Editing Mode");
		defaultProperties.setProperty("ToolbarModeLayout", "Layout Editing Mode");
		defaultProperties.setProperty("ToolbarZoom", "Zoom");
		defaultProperties.setProperty("ToolbarDelete", "Delete");
		// level view tabs
		defaultProperties.setProperty("TabTunnel", "Tunnel");
		defaultProperties.setProperty("TabRoom", "Room");
		// menu:file
		defaultProperties.setProperty("MenuFile", "File");
		defaultProperties.setProperty("MenuOpen", "Open");
		defaultProperties.setProperty("MenuApplyPatch", "Apply Patch");
		defaultProperties.setProperty("MenuSave", "Save");
		defaultProperties.setProperty("MenuSaveAs", "Save As");
		defaultProperties.setProperty("MenuExpand", "Expand ROM to");
		defaultProperties.setProperty("MenuRunInEmulator", "Run In Emulator");
		defaultProperties.setProperty("MenuRunROMinEmulator", "Run ROM In Emulator");
		defaultProperties.setProperty("MenuRunROMinEmulatorAndStartGame", "Run ROM In Emulator And Start Game");
		defaultProperties.setProperty("MenuSelectEmulator", "Select Emulator");
		defaultProperties.setProperty("MenuNew", "New");
		defaultProperties.setProperty("MenuSelectROM", "Select ROM");
		defaultProperties.setProperty("MenuExit", "Exit");
		defaultProperties.setProperty("MenuOpenRecent", "Open Recent");
		// menu:edit
		defaultProperties.setProperty("MenuEdit", "Edit");
		defaultProperties.setProperty("MenuUndo", "Undo");
		defaultProperties.setProperty("MenuRedo", "Redo");
		defaultProperties.setProperty("MenuNextScreen", "Next Screen");
		defaultProperties.setProperty("MenuPreviousScreen", "Previous Screen");
		// menu:view
		defaultProperties.setProperty("MenuView", "View");
		defaultProperties.setProperty("MenuAnimations", "Animations");
		defaultProperties.setProperty("MenuShowTileAttributes", "Tile Attributes");
		// menu:editors
		defaultProperties.setProperty("MenuEditors", "Editors");
		defaultProperties.setProperty("MenuPalette", "Palette Editor");
		defaultProperties.setProperty("MenuTileset", "Tileset Editor");
		defaultProperties.setProperty("MenuTile", "Tile Editor");
		defaultProperties.setProperty("MenuMetaTileset", "Metatileset Editor");
		defaultProperties.setProperty("MenuGameSettings", "Game Settings");
		defaultProperties.setProperty("MenuLevelSettings", "Level Settings");
		defaultProperties.setProperty("MenuNameTable", "Name Table Editor");
		defaultProperties.setProperty("MenuTitleScreen", "Title Screen Editor");
		defaultProperties.setProperty("MenuText", "Text Editor");
		defaultProperties.setProperty("MenuSprite", "Sprite Editor");
		// menu:settings
		defaultProperties.setProperty("MenuSettings", "Settings");
		defaultProperties.setProperty("MenuLanguage", "Language");
		defaultProperties.setProperty("MenuLanguageEnglish", "English");
		defaultProperties.setProperty("MenuLanguagePortuguese", "Portuguese");
		// menu:hacks
		defaultProperties.setProperty("MenuHacks", "Hacks");
		// menu:help
		defaultProperties.setProperty("MenuHelp", "Help");
		defaultProperties.setProperty("MenuVisitHomepage", "Visit Homepage");
		defaultProperties.setProperty("MenuReportBug", "Report a bug");
		defaultProperties.setProperty("MenuContactAuthor", "Contact the author");
		defaultProperties.setProperty("MenuConfigureUpdates", "Configure Updates");
		// hack menu items
		defaultProperties.setProperty("HackSkipMissionBriefing", "Skip mission briefing");
		defaultProperties.setProperty("HackSkipTitleScreen", "Skip Title Screen");
		defaultProperties.setProperty("HackRemoveDemoPlay", "Remove demo play");
		defaultProperties.setProperty("HackSwapButtons", "Swap buttons");
		defaultProperties.setProperty("HackReplaceStatusReportByMap", "Replace status report by map");
		defaultProperties.setProperty("HackRemoveDoorSystem", "Remove door system");
		defaultProperties.setProperty("HackRemoveComputers", "Remove computers");
		// file filters
		defaultProperties.setProperty("FilterROM", "Master System Games");
		defaultProperties.setProperty("FilterAllSupported", "All supported level files");
		defaultProperties.setProperty("FilterExecutable", "Execuatables");
		defaultProperties.setProperty("FilterIPS", "IPS patches");
		// messages
		defaultProperties.setProperty("MessageUnsavedChanges", "There are unsaved changes!\nDo you want to save them?");
		defaultProperties.setProperty("MessageErrorLoadROM", "An error occurred while trying to load the ROM file!\nUntil now only the Cyreno [v1] ROM is supported!");
		defaultProperties.setProperty("MessageErrorLoadFile", "An error occurred while trying to load this file!");
		defaultProperties.setProperty("MessageAlreadyExists", "already exists.\nDo you want to overwrite it?");
		defaultProperties.setProperty("MessageInvalidType", "Type has to be between 10 and 63!");
		defaultProperties.setProperty("MessageExpand", "To perfom this action the ROM needs to be expanded.\nDo you want to expand it now?");
		defaultProperties.setProperty("MessageSpriteAlign", "The tiles of this sprite are unaligned.\nDo you want to align them now?");
		defaultProperties.setProperty("MessageLanguageRestart", "You need to restart the application for the changes to take effect.\nDo you want to restart now?");
		defaultProperties.setProperty("MessageUpdateSuccessful", "Update successful!");
		defaultProperties.setProperty("MessageUpdateFailed", "Update failed!\nYou can manually update {}\nby overwriting the files with the most recent version found on\nhttp://updates.example");
		defaultProperties.setProperty("MessageUpdateAvailable", "An update for {} is available!\nInstall now?");
		// undoable changes
		defaultProperties.setProperty("ChangeTileset", "Tileset Change");
		defaultProperties.setProperty("ChangeTiles", "Tile Change");
		defaultProperties.setProperty("ChangePalette", "Palette Change");
		defaultProperties.setProperty("ChangeMetatileset", "Metatileset Change");
		defaultProperties.setProperty("ChangeRoom", "Room Change");
		defaultProperties.setProperty("ChangeEntity", "Entity Change");
		defaultProperties.setProperty("ChangeNameTable", "Name Table Change");
		defaultProperties.setProperty("ChangeTitleScreen", "Title Screen Change");
		defaultProperties.setProperty("ChangeText", "Text Change");
		defaultProperties.setProperty("ChangeSprite", "Sprite Change");
		// buttons
		defaultProperties.setProperty("ButtonOK", "OK");
		defaultProperties.setProperty("ButtonCancel", "Cancel");
		// game settings
		defaultProperties.setProperty("Score", "Score");
		defaultProperties.setProperty("Money", "Money");
		defaultProperties.setProperty("StartingLevel", "Starting Level");
		defaultProperties.setProperty("Lives", "Lives");
		// level settings
		defaultProperties.setProperty("Level", "Level");
		defaultProperties.setProperty("Music", "Music");
		defaultProperties.setProperty("LevelTileset", "Level Tileset");
		defaultProperties.setProperty("LevelMainTileset", "Level Main Tileset");
		defaultProperties.setProperty("LevelAdditionalTileset", "Level Additional Tileset");
		defaultProperties.setProperty("SpriteTileset", "Sprite Tileset");
		defaultProperties.setProperty("Palette", "Palette");
		defaultProperties.setProperty("Tiles", "Tiles");
		defaultProperties.setProperty("Settings", "Settings");
		defaultProperties.setProperty("Sprites", "Sprites");
		defaultProperties.setProperty("FlipH", "Flip H");
		defaultProperties.setProperty("FlipV", "Flip V");
		defaultProperties.setProperty("Foreground", "Foreground");
		defaultProperties.setProperty("Type", "Type");
		defaultProperties.setProperty("ExtraData", "Extra Data");
		defaultProperties.setProperty("HorizontalPosition", "Horizontal Position");
		defaultProperties.setProperty("VerticalPosition", "Vertical Position");
		// name table editor
		defaultProperties.setProperty("NameTableMap", "Map");
		// title screen editor
		defaultProperties.setProperty("TilesetTitleScreen", "Title Screen Tileset");
		defaultProperties.setProperty("TilesetMap", "Map Tileset");
		defaultProperties.setProperty("PaletteTitleScreen", "Title Screen Palette");
		defaultProperties.setProperty("PaletteMap", "Map Palette");
		// settings
		defaultProperties.setProperty("SettingsExpandToPowerOf2", "Always expand to a power of 2");
		defaultProperties.setProperty("SettingsIntegerScaling", "Always scale to integer multiples");
		defaultProperties.setProperty("SettingsShowTileAttributes", "Tile Attributes");
		// layout entity names
		defaultProperties.setProperty("Items", "Items");
		defaultProperties.setProperty("Boxes", "Boxes");
		defaultProperties.setProperty("Liquids", "Liquids");
		defaultProperties.setProperty("Digits", "Digits");
		defaultProperties.setProperty("CloudAndCoinBag", "Cloud and Bag of Coins");
		defaultProperties.setProperty("TilesScore", "Score Tiles");
		defaultProperties.setProperty("Map", "Map");
		defaultProperties.setProperty("Font", "Font");
		defaultProperties.setProperty("TitleScreen", "Title Screen");
		// copy and paste
		defaultProperties.setProperty("Copy", "Copy");
		defaultProperties.setProperty("Paste", "Paste");
		defaultProperties.setProperty("CopyTile", "Copy Tile");
		defaultProperties.setProperty("CopyAllTiles", "Copy All Tiles");
		defaultProperties.setProperty("CopyMetaTile", "Copy Metatile");
		defaultProperties.setProperty("CopyMetaTileset", "Copy Metatileset");
		defaultProperties.setProperty("PasteTile", "Paste Tile");
		defaultProperties.setProperty("PasteAllTiles", "Paste All Tiles");
		defaultProperties.setProperty("PasteMetaTile", "Paste Metatile");
		defaultProperties.setProperty("PasteMetaTileset", "Paste Metatileset");
		defaultProperties.setProperty("CopyPalette0", "Copy first row");
		defaultProperties.setProperty("CopyPalette1", "Copy second row");
		defaultProperties.setProperty("CopyBothPalettes", "Copy both rows");
		defaultProperties.setProperty("PastePalette0", "Paste first row");
		defaultProperties.setProperty("PastePalette1", "Paste second row");
		defaultProperties.setProperty("PasteBothPalettes", "Paste both rows");
		defaultProperties.setProperty("CopyNameTable", "Copy Nametable");
		defaultProperties.setProperty("PasteNameTable", "Paste Nametable");
		// tile attributes
		defaultProperties.setProperty("Attribute0", "Passable");
		defaultProperties.setProperty("Attribute1", "Water");
		defaultProperties.setProperty("Attribute2", "Sensor");
		defaultProperties.setProperty("Attribute3", "Deadly/Interactable");
		defaultProperties.setProperty("Attribute4", "Unpassable");
		defaultProperties.setProperty("Attribute5", "Moving");
		defaultProperties.setProperty("Attribute6", "Breakable");
		defaultProperties.setProperty("Attribute7", "Special");
		// update settings dialog
		defaultProperties.setProperty("UpdateBehaviour", "Update Behaviour");
		defaultProperties.setProperty("UpdateAuto", "Install updates automatically");
		defaultProperties.setProperty("UpdateManual", "Check for updates but let me decide whether to install them");
		defaultProperties.setProperty("UpdateNever", "Never check for updates");
		// update installer dialog
		defaultProperties.setProperty("MonitorUpdating", "Updating");
		defaultProperties.setProperty("MonitorCompleted", "Completed");
		// Wrapping the defaults instead of copying them leaves the live table empty, so its size
		// stays 0 until a language file loads, which get relies on to skip missing-translation
		// warnings.
		properties = new Properties(defaultProperties);
	}
	
	private TextProvider() {
		// this class cannot be instantiated
	}
	
	/**
	 * Looks the key up with warnings enabled.
	 */
	public static String get(String key) {
		return get(key, false);
	}
	
	/**
	 * Returns the loaded translation or the English default, or null when neither has the key. A
	 * value starting with '$' is a list of keys separated by '$', each resolved recursively with
	 * the same flag and joined with single spaces.
	 */
	public static String get(String key, boolean ignoreNotFound) {
		String text = properties.getProperty(key);
		if (text != null && text.length() > 0 && text.charAt(0) == '$') {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			// For "$A$B": i starts at 0, the first pass takes A from position 1 up to the '$' at
			// 2, the second pass finds no further '$' so indexOf gives -1, takes B to the end and
			// ends the loop; the result is the text of A, a space, the text of B.
			while (i >= 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				int iStart = i + 1;
				i = text.indexOf('$', iStart);
				// When indexOf returns -1, masking with 0x7FFFFFFF gives Integer.MAX_VALUE, so
				// Math.min picks the string length and the last key runs to the end of the value;
				// any real index passes through unchanged.
				sb.append(get(text.substring(iStart, Math.min(text.length(), i & 0x7FFFFFFF)), ignoreNotFound));
			}
			return sb.toString();
		}
		// Only plain values reach this check; a '$' value has already returned, and each of its
		// parts was checked in its own recursive call.
		if (!ignoreNotFound) {
			if (text == null) {
				System.err.println("Couldn't find text for " + key + "!");
			} else if (properties.size() > 0 && properties.get(key) == null) {
				System.err.println("Missing translation for " + key + "! Default: " + properties.getProperty(key));
			}
		}
		return text;
	}
	
	/**
	 * Reads lang/<language>.ini under the home directory into the live layer; a null language
	 * means the JVM default locale's language code, such as en, giving en.ini.
	 */
	public static void setLanguage(String language) {
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
		File file = new File(new File(CyrenoEd.getHomeDirectory(), "lang"), language + ".ini");
		// check if file exists
		if (!file.exists()) {
			// Clearing the live layer leaves only the English defaults in effect.
			properties.clear();
		} else {
			try (FileInputStream inputStream = new FileInputStream(file)) {
				// Loading adds to the live entries without clearing them first, so keys from a
				// language loaded earlier stay unless the new file overrides them; on an
				// IOException the stack trace is printed and the entries read so far remain.
				properties.load(inputStream);
			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the effective text of every key to English.ini directly in the home directory, not in
	 * its lang folder.
	 */
	public static void writeEnglishLanguageFile() {
		Properties toFile = new Properties();
		// stringPropertyNames includes keys found only in the defaults, and store writes only a
		// table's own entries, so each value is copied in by hand.
		for (String key : properties.stringPropertyNames()) {
			// copy the defaults into a set without default fallback
			toFile.setProperty(key, properties.getProperty(key));
		}
		try (FileOutputStream outputStream = new FileOutputStream(new File(CyrenoEd.getHomeDirectory(), "English.ini"))) {
			toFile.store(outputStream, null);
			System.out.println("English language file written!");
		} catch (IOException exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Writes Missing.ini in the home directory with the English text of each key the live layer
	 * lacks; with no language loaded that is every plain value.
	 */
	public static void writeMissingTranslationsFile() {
		Properties output = new Properties();
		for (String key : properties.stringPropertyNames()) {
			// get is null when the key exists only in the defaults; values containing '$' are
			// skipped because they are assembled from other keys instead of being translated
			// themselves.
			if (properties.get(key) == null && properties.getProperty(key).indexOf('$') < 0) {
				output.setProperty(key, properties.getProperty(key));
			}
		}
		try (FileOutputStream outputStream = new FileOutputStream(new File(CyrenoEd.getHomeDirectory(), "Missing.ini"))) {
			output.store(outputStream, null);
			System.out.println("Missing translations file written!");
		} catch (IOException exc) {
			exc.printStackTrace();
		}
	}
}
