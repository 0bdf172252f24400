package editors;

import changes.UndoRedoManager;

import common.MenuItem;
import common.Properties;

import editor.GameEditorModels;

import editormodels.GameEditorModel;
import editormodels.GameEditorModelManager;

import hacks.Hack;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import rom.RomManager;

/**
 * The program: the main window around the game's editor model, opening and saving the ROM image,
 * the settings in ~/.cyrenoed, the free-space search and Run In Emulator.
 */
public final class CyrenoEd {

	private static final String PROPERTIES_FILE = "CyrenoEd.properties";
	private static final int BANK_SIZE = 0x4000;

	private static Properties properties;
	private static JFrame frame;
	private static JToolBar toolBar;
	/** The file and the game id of the open ROM. */
	private static File romFile;
	private static long romId;

	private CyrenoEd() {
	}

	/**
	 * Starts the program.
	 * 
	 * @param args an optional path of the ROM image to open, and the options
	 *            -writeEnglishLanguageFile, -writeMissingTranslationsFile (both write to the home
	 *            directory) and -printResources (lists the opened ROM's palettes and tiles)
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			createFrame();
			File rom = null;
			boolean printResources = false;
			for (String arg : args) {
				switch (arg) {
				case "-writeEnglishLanguageFile" -> TextProvider.writeEnglishLanguageFile();
				case "-writeMissingTranslationsFile" -> TextProvider.writeMissingTranslationsFile();
				case "-printResources" -> printResources = true;
				default -> rom = new File(arg);
				}
			}
			if (rom == null || !open(rom)) {
				frame.setVisible(true);
			} else if (printResources) {
				GameEditorModelManager.getGameEditorModel().getDataModel().printResources();
			}
		});
	}

	/** Loads the properties, sets the language and builds the main window, still hidden. */
	static void createFrame() {
		loadProperties();
		TextProvider.setLanguage(properties.getProperty("Language"));
		frame = new JFrame(TextProvider.get("Title"));
		frame.setLayout(new BorderLayout());
		toolBar = new JToolBar();
		frame.add(toolBar, BorderLayout.NORTH);
		frame.setJMenuBar(makeMenuBar());
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				exit();
			}
		});
		frame.setSize(1024, 768);
		frame.setLocationRelativeTo(null);
	}

	/** @return the main window (null before it is built) */
	static JFrame getFrame() {
		return frame;
	}

	// ################################################ ROM files ################################################

	/**
	 * Opens a ROM image. The game id is the CRC-32 of the file, or the id an image this program
	 * saved was opened under. An image no model accepts gives an error dialog and changes nothing.
	 * 
	 * @return whether the image was opened
	 */
	static boolean open(File file) {
		byte[] image = null;
		long id = 0;
		GameEditorModel model = null;
		try {
			image = Files.readAllBytes(file.toPath());
			long crc = crc(image);
			id = Long.parseLong(getProperties().getProperty("Alias" + crc, "" + crc));
			// The constructor does not read the ROM, so the image is loaded only once it is accepted.
			model = GameEditorModels.create(id, frame);
		} catch (IOException exc) {
			exc.printStackTrace();
		}
		if (model == null) {
			JOptionPane.showMessageDialog(frame, TextProvider.get("MessageErrorLoadROM"), TextProvider.get("TitleErrorLoadROM"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		UndoRedoManager.getInstance().clear();
		GameEditorModel oldModel = GameEditorModelManager.getGameEditorModel();
		if (oldModel != null) {
			// the old model's views and buttons go; the tool bar stays at NORTH
			oldModel.destroyEditors();
			frame.getContentPane().removeAll();
			toolBar.removeAll();
			frame.add(toolBar, BorderLayout.NORTH);
		}
		RomManager.getInstance().load(image);
		romFile = file;
		romId = id;
		frame.setTitle(TextProvider.get("Title") + " - " + file.getName());

		GameEditorModelManager.setGameEditorModel(model);
		model.installToolBarButtons(toolBar);
		model.createDataModel();
		model.getDataModel().parseData();
		frame.setJMenuBar(makeMenuBar());
		model.updateUIcomponents();
		model.settingChanged("IntegerScaling", Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		frame.revalidate();
		model.reopenEditors();
		return true;
	}

	/**
	 * Writes the ROM image to a file after the data model's prepareSave(), and remembers the
	 * saved image's CRC-32 as another name for the game id, so that it opens again.
	 */
	static void save(File file) {
		GameEditorModelManager.getGameEditorModel().getDataModel().prepareSave();
		byte[] image = RomManager.getInstance().toByteArray();
		try {
			Files.write(file.toPath(), image);
		} catch (IOException exc) {
			JOptionPane.showMessageDialog(frame, exc.getMessage(), TextProvider.get("Title"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		romFile = file;
		frame.setTitle(TextProvider.get("Title") + " - " + file.getName());
		if (crc(image) != romId) {
			properties.setProperty("Alias" + crc(image), "" + romId);
		}
		storeProperties();
	}

	private static long crc(byte[] image) {
		CRC32 crc = new CRC32();
		crc.update(image);
		return crc.getValue();
	}

	private static JFileChooser makeRomChooser() {
		JFileChooser chooser = new JFileChooser(romFile);
		chooser.setFileFilter(new FileNameExtensionFilter(TextProvider.get("FilterROM"), "sms"));
		return chooser;
	}

	private static void chooseAndOpen() {
		JFileChooser chooser = makeRomChooser();
		chooser.setDialogTitle(TextProvider.get("TitleSelectROM"));
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			open(chooser.getSelectedFile());
		}
	}

	private static void chooseAndSave() {
		JFileChooser chooser = makeRomChooser();
		if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		if (file.exists() && JOptionPane.showConfirmDialog(frame, file.getName() + " " + TextProvider.get("MessageAlreadyExists"),
				TextProvider.get("TitleApproveSaveAs"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		save(file);
	}

	/** Destroys the editors, which saves their window states, and stores the properties file. */
	static void close() {
		if (GameEditorModelManager.getGameEditorModel() != null) {
			GameEditorModelManager.getGameEditorModel().destroyEditors();
		}
		storeProperties();
	}

	private static void exit() {
		close();
		System.exit(0);
	}

	// ################################################ Menus ################################################

	private static MenuItem makeItem(String key, int shortcut, ActionListener action) {
		MenuItem item = new MenuItem(TextProvider.get(key));
		item.addActionListener(action);
		if (shortcut != 0) {
			item.setAccelerator(KeyStroke.getKeyStroke(shortcut, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		}
		return item;
	}

	/** Runs the given tasks when the menu opens and when it closes. */
	private static void onMenuOpen(JMenu menu, Runnable selected, Runnable deselected) {
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent event) {
				selected.run();
			}

			@Override
			public void menuDeselected(MenuEvent event) {
				deselected.run();
			}

			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});
	}

	/** Builds the menu bar; the ROM's menus and items only while a model is set. */
	private static JMenuBar makeMenuBar() {
		final GameEditorModel model = GameEditorModelManager.getGameEditorModel();
		JMenuBar menuBar = new JMenuBar();

		JMenu menuFile = new JMenu(TextProvider.get("MenuFile"));
		menuFile.add(makeItem("MenuOpen", KeyEvent.VK_O, e -> chooseAndOpen()));
		if (model != null) {
			menuFile.add(makeItem("MenuSave", KeyEvent.VK_S, e -> save(romFile)));
			menuFile.add(makeItem("MenuSaveAs", 0, e -> chooseAndSave()));
			List<MenuItem> importExport = model.getImportExportMenuItems();
			if (!importExport.isEmpty()) {
				menuFile.addSeparator();
				importExport.forEach(menuFile::add);
			}
			menuFile.addSeparator();
			JMenu menuRun = new JMenu(TextProvider.get("MenuRunInEmulator"));
			model.getRunInEmulatorMenuItems().forEach(menuRun::add);
			menuRun.add(makeItem("MenuSelectEmulator", 0, e -> selectEmulator()));
			menuFile.add(menuRun);
		}
		menuFile.addSeparator();
		menuFile.add(makeItem("MenuExit", 0, e -> exit()));
		menuBar.add(menuFile);

		if (model != null) {
			JMenu menuEdit = new JMenu(TextProvider.get("MenuEdit"));
			MenuItem undo = makeItem("MenuUndo", KeyEvent.VK_Z, e -> UndoRedoManager.getInstance().undo());
			MenuItem redo = makeItem("MenuRedo", KeyEvent.VK_Y, e -> UndoRedoManager.getInstance().redo());
			menuEdit.add(undo);
			menuEdit.add(redo);
			// enabled while the menu is open only, so that the shortcuts always reach the manager
			onMenuOpen(menuEdit, () -> {
				undo.setEnabled(UndoRedoManager.getInstance().canUndo());
				redo.setEnabled(UndoRedoManager.getInstance().canRedo());
			}, () -> {
				undo.setEnabled(true);
				redo.setEnabled(true);
			});
			model.installEditMenuItems(menuEdit);
			menuBar.add(menuEdit);

			JMenu menuEditors = new JMenu(TextProvider.get("MenuEditors"));
			model.getEditorMenuItems().forEach(menuEditors::add);
			menuBar.add(menuEditors);

			JMenu menuHacks = new JMenu(TextProvider.get("MenuHacks"));
			for (Hack hack : model.getDataModel().getHacks()) {
				MenuItem item = new MenuItem(TextProvider.get("Hack" + hack.getName()));
				item.addActionListener(e -> hack.apply());
				menuHacks.add(item);
				onMenuOpen(menuHacks, () -> item.setEnabled(!hack.isApplied()), () -> { });
			}
			menuBar.add(menuHacks);
		}

		JMenu menuSettings = new JMenu(TextProvider.get("MenuSettings"));
		JCheckBoxMenuItem integerScaling = new JCheckBoxMenuItem(TextProvider.get("SettingsIntegerScaling"),
				Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		integerScaling.addActionListener(e -> {
			properties.setProperty("IntegerScaling", "" + integerScaling.isSelected());
			if (model != null) {
				model.settingChanged("IntegerScaling", integerScaling.isSelected());
			}
		});
		menuSettings.add(integerScaling);
		menuBar.add(menuSettings);
		return menuBar;
	}

	// ################################################ Settings ################################################

	/** @return the program's settings, loaded from the home directory on first use */
	public static Properties getProperties() {
		if (properties == null) {
			loadProperties();
		}
		return properties;
	}

	/** @return the directory of settings and language files, ~/.cyrenoed (created on demand) */
	public static File getHomeDirectory() {
		File home = new File(System.getProperty("user.home"), ".cyrenoed");
		home.mkdirs();
		return home;
	}

	/** Reads the properties file; a missing one gives empty properties. */
	static void loadProperties() {
		properties = new Properties();
		try (InputStream in = new FileInputStream(new File(getHomeDirectory(), PROPERTIES_FILE))) {
			properties.load(in);
		} catch (FileNotFoundException exc) {
			// first start
		} catch (IOException exc) {
			exc.printStackTrace();
		}
	}

	private static void storeProperties() {
		try (OutputStream out = new FileOutputStream(new File(getHomeDirectory(), PROPERTIES_FILE))) {
			properties.store(out, TextProvider.get("Title"));
		} catch (IOException exc) {
			exc.printStackTrace();
		}
	}

	// ################################################ Free space ################################################

	/**
	 * @return the absolute offset of the first run of {@code size} 0xFF bytes inside the bank, or
	 *         -1
	 */
	public static int findFreeBlock(int size, int bank) {
		RomManager rom = RomManager.getInstance();
		int end = Math.min((bank + 1) * BANK_SIZE, rom.getRomLength());
		int run = 0;
		for (int address = bank * BANK_SIZE; address < end; address++) {
			run = rom.readByte(address) == 0xFF ? run + 1 : 0;
			if (run == size) {
				return address - size + 1;
			}
		}
		return -1;
	}

	/**
	 * Looks for {@code size} free (0xFF) bytes in any bank, never across a bank boundary. When
	 * there are none, it offers to double the ROM and then returns the first new block.
	 * 
	 * @return the absolute offset of the block, or -1
	 */
	public static int findFreeBlock(int size) {
		int length = RomManager.getInstance().getRomLength();
		for (int bank = 0; bank * BANK_SIZE < length; bank++) {
			int address = findFreeBlock(size, bank);
			if (address >= 0) {
				return address;
			}
		}
		if (JOptionPane.showConfirmDialog(frame, TextProvider.get("MessageExpand"), TextProvider.get("TitleExpand"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return -1;
		}
		RomManager.getInstance().expand(2 * length);
		return length;
	}

	// ################################################ Emulator ################################################

	/** Lets the user choose the emulator program. @return whether one was chosen */
	private static boolean selectEmulator() {
		String emulator = getProperties().getProperty("Emulator");
		JFileChooser chooser = new JFileChooser(emulator == null ? null : new File(emulator));
		chooser.setDialogTitle(TextProvider.get("TitleSelectEmulator"));
		chooser.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() || file.canExecute();
			}

			@Override
			public String getDescription() {
				return TextProvider.get("FilterExecutable");
			}
		});
		if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		properties.setProperty("Emulator", chooser.getSelectedFile().getPath());
		return true;
	}

	/**
	 * Writes the ROM image with the patches applied to a temporary file, leaving the edited image
	 * as it is, and starts the emulator (property "Emulator", chosen first when none is set) on it.
	 * 
	 * @param patches {romOffset, byte} pairs
	 * @return the emulator's process, or null when none was started
	 */
	public static Process runInEmulator(int[][] patches) {
		if (getProperties().getProperty("Emulator") == null && !selectEmulator()) {
			return null;
		}
		byte[] image = RomManager.getInstance().toByteArray();
		for (int[] patch : patches) {
			image[patch[0]] = (byte) patch[1];
		}
		try {
			File file = File.createTempFile("cyrenoed", ".sms");
			file.deleteOnExit();
			Files.write(file.toPath(), image);
			return new ProcessBuilder(properties.getProperty("Emulator"), file.getPath()).inheritIO().start();
		} catch (IOException exc) {
			JOptionPane.showMessageDialog(frame, exc.getMessage(), TextProvider.get("Title"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
}
