/*
 * Runs the editor's main frame end to end on the image from StandInRom.build(), with user.home
 * pointed at a temporary folder so that the property, language and saved files land there. start()
 * writes the image to cyreno.sms, creates the frame and starts a Swing timer that answers every
 * option pane: it records the pane's title in dialogs and answers with answer, which then falls
 * back to NO. All tests share the static frame, the RomManager singleton and the dialogs queue.
 * The ordering annotation runs the opening test first and the language test last, because the last
 * one disposes the frame and builds a new one through main.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyreno.CyrenoDataModel;
import cyreno.data.Room;
import cyreno.panels.RoomPanel;

import editormodels.GameEditorModelManager;

import hacks.Hack;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import rom.RomManager;

import standin.StandInRom;

/**
 * The program's jobs on the stand-in ROM, with the home directory (user.home) in a temporary
 * folder. Dialogs are answered through their option panes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CyrenoEdTest {

	/**
	 * A static temporary folder is shared by every test in the class and is removed after the last
	 * one.
	 */
	@TempDir
	static Path home;
	/**
	 * The bytes as built; tests compare the ROM against them after opening or undoing.
	 */
	static byte[] standIn;
	static File romFile;
	/** Titles of the dialogs answered, and the next answer. */
	static final BlockingQueue<String> dialogs = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the test thread sets it while the timer reads and resets it on the event
	 * dispatch thread.
	 */
	static volatile int answer = JOptionPane.NO_OPTION;
	static Timer answerer;

	@BeforeAll
	static void start() throws Exception {
		// Set before the frame is created, so that files the program keeps under the home
		// directory go into the temporary folder.
		System.setProperty("user.home", home.toString());
		standIn = StandInRom.build();
		romFile = home.resolve("cyreno.sms").toFile();
		Files.write(romFile.toPath(), standIn);
		CyrenoEd.createFrame();
		answerDialogs();
	}

	/**
	 * Answers every option pane that shows: with {@link #answer} once, else with NO. A pane is
	 * answered when seen the second time, after its own shown event has reset its value.
	 */
	private static void answerDialogs() {
		// seen.add returns false only on a dialog's second sighting, so the first tick records a
		// pane and a later tick answers it.
		Set<Window> seen = new HashSet<>();
		answerer = new Timer(50, e -> {
			for (Window window : Window.getWindows()) {
				// Only a showing JDialog whose first content component is a JOptionPane counts,
				// which skips editor windows and empty dialogs.
				if (window.isShowing() && window instanceof JDialog dialog && dialog.getContentPane().getComponentCount() > 0
						&& dialog.getContentPane().getComponent(0) instanceof JOptionPane pane && !seen.add(dialog)) {
					dialogs.add(dialog.getTitle());
					// Setting the pane's value closes the dialog that shows it and returns that
					// value to the code waiting on the pane.
					pane.setValue(answer);
					// One answer serves only one pane; any later pane gets NO unless a test sets
					// answer again.
					answer = JOptionPane.NO_OPTION;
				}
			}
		});
		answerer.start();
	}

	@AfterAll
	static void stop() {
		answerer.stop();
		CyrenoEd.getFrame().dispose();
	}

	/**
	 * Finds the top-level menu whose text is TextProvider's text for menuKey, then the first
	 * direct item with the given text. A JMenu is also a JMenuItem, so submenus match as well.
	 * Fails with an AssertionError naming the item when nothing matches.
	 */
	private static JMenuItem menuItem(String menuKey, String itemText) {
		JMenuBar menuBar = CyrenoEd.getFrame().getJMenuBar();
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			if (menuBar.getMenu(i).getText().equals(TextProvider.get(menuKey))) {
				for (java.awt.Component item : menuBar.getMenu(i).getMenuComponents()) {
					if (item instanceof JMenuItem menuItem && menuItem.getText().equals(itemText)) {
						return menuItem;
					}
				}
			}
		}
		throw new AssertionError(itemText);
	}

	/**
	 * Reads a properties file from the program's home directory, which is under the temporary
	 * folder.
	 */
	private static Properties load(String name) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(new File(CyrenoEd.getHomeDirectory(), name))) {
			properties.load(in);
		}
		return properties;
	}

	private static boolean showing(Class<?> type) {
		return Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing());
	}

	@Test
	@Order(1)
	void opensTheGameOnlyAndASavedImageAgain() throws Exception {
		// The copy differs from the game in one bit at 0x7FF0, and open must reject it with the
		// load error dialog, no editor model and the ROM left unchanged.
		File other = home.resolve("other.sms").toFile();
		byte[] otherImage = standIn.clone();
		otherImage[0x7FF0] ^= 1;
		Files.write(other.toPath(), otherImage);
		byte[] before = RomManager.getInstance().toByteArray();
		assertFalse(CyrenoEd.open(other));
		assertEquals(TextProvider.get("TitleErrorLoadROM"), dialogs.poll());
		assertNull(GameEditorModelManager.getGameEditorModel());
		assertArrayEquals(before, RomManager.getInstance().toByteArray());

		assertTrue(CyrenoEd.open(romFile));
		CyrenoDataModel data = (CyrenoDataModel) GameEditorModelManager.getGameEditorModel().getDataModel();
		assertArrayEquals(standIn, RomManager.getInstance().toByteArray());
		// the room grid holds a panel for each valid room
		JScrollPane grid = (JScrollPane) ((BorderLayout) CyrenoEd.getFrame().getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
		long panels = Arrays.stream(((java.awt.Container) grid.getViewport().getView()).getComponents()).filter(c -> c instanceof RoomPanel).count();
		assertEquals(Arrays.stream(data.getRooms()).flatMap(Arrays::stream).filter(Room::isValid).count(), panels);
		assertTrue(panels > 0);

		// a saved, edited image opens again after a restart, as the game it was opened as
		data.getHacks()[2].apply();
		File saved = home.resolve("saved.sms").toFile();
		CyrenoEd.save(saved);
		assertFalse(Arrays.equals(standIn, Files.readAllBytes(saved.toPath())));
		// Re-reading the stored properties stands for a restart before the saved file is opened.
		CyrenoEd.loadProperties();
		assertTrue(CyrenoEd.open(saved));
		assertTrue(GameEditorModelManager.getGameEditorModel().getDataModel().getHacks()[2].isApplied());
	}

	@Test
	void hackMenuAppliesAHackThatEditUndoReverts() {
		// Opening the file again restores the original bytes, so hack 3 begins unapplied whatever
		// earlier tests did.
		CyrenoEd.open(romFile);
		Hack hack = GameEditorModelManager.getGameEditorModel().getDataModel().getHacks()[3];
		assertFalse(hack.isApplied());
		menuItem("MenuHacks", TextProvider.get("Hack" + hack.getName())).doClick();
		assertTrue(hack.isApplied());
		menuItem("MenuEdit", TextProvider.get("MenuUndo")).doClick();
		assertArrayEquals(standIn, RomManager.getInstance().toByteArray());
	}

	@Test
	void runInEmulatorGivesTheEmulatorAPatchedCopy() throws Exception {
		CyrenoEd.open(romFile);
		Path out = home.resolve("emulator.txt");
		Path wrapper = home.resolve("emulator.sh");
		// The script writes the stub emulator's output to a .part file and renames it when done,
		// so the wait loop below never reads half-written output.
		Files.writeString(wrapper, "#!/bin/sh\n" + Path.of("stubs/emulator").toAbsolutePath() + " \"$1\" > " + out + ".part\nmv " + out + ".part " + out + "\n");
		wrapper.toFile().setExecutable(true);
		CyrenoEd.getProperties().setProperty("Emulator", wrapper.toString());
		byte[] before = RomManager.getInstance().toByteArray();
		// The byte at 0x3C differs from 0xA9 in the ROM, so the 0xA9 that the emulator reports can
		// only come from a patched copy.
		assertNotEquals(0xA9, before[0x3C] & 0xFF);

		// File > Run In Emulator > Run ROM In Emulator And Start Game (F2)
		JMenu menuRun = (JMenu) menuItem("MenuFile", TextProvider.get("MenuRunInEmulator"));
		menuRun.getItem(0).doClick();
		// Polls for the output file for at most 100 × 100 ms, that is 10 seconds.
		for (int i = 0; i < 100 && !Files.exists(out); i++) {
			Thread.sleep(100);
		}
		List<String> lines = Files.readAllLines(out);
		assertTrue(lines.get(0).startsWith("file: ") && !lines.get(0).endsWith(romFile.getName()));
		assertEquals(List.of("size: " + standIn.length, "0x003C: a9", "0x003D: 0a", "0x0AFA: 0b"), lines.subList(1, 5));
		assertArrayEquals(before, RomManager.getInstance().toByteArray());
	}

	@Test
	void findFreeBlockStaysInsideOneBankAndExpandsTheRom() throws Exception {
		// All zero except two runs of 0xFF: 16 bytes from 0x7FF8 that cross the 0x4000-byte bank
		// boundary at 0x8000, and 14 bytes from 0xC100 in bank 3. Asked for 8 bytes in bank 1,
		// findFreeBlock gives 0x7FF8; asked for 9 it gives -1, because the run stops at 0x7FFF.
		byte[] image = new byte[0x10000];
		Arrays.fill(image, 0x7FF8, 0x8008, (byte) 0xFF);
		Arrays.fill(image, 0xC100, 0xC10E, (byte) 0xFF);
		RomManager.getInstance().load(image);
		assertEquals(0xC100, CyrenoEd.findFreeBlock(14, 3));
		assertEquals(0x7FF8, CyrenoEd.findFreeBlock(8, 1));
		assertEquals(-1, CyrenoEd.findFreeBlock(9, 1));
		// the run of 16 across banks 1 and 2 is not one block
		assertEquals(0xC100, CyrenoEd.findFreeBlock(10));

		dialogs.clear();
		// Set before the call, because the expand dialog opens and blocks inside findFreeBlock
		// until the timer answers it.
		answer = JOptionPane.YES_OPTION;
		// A whole free bank of 0x4000 bytes does not exist, so after YES the ROM doubles from
		// 0x10000 to 0x20000, and the block starts at the old end with its new bytes set to 0xFF.
		assertEquals(0x10000, CyrenoEd.findFreeBlock(0x4000));
		assertEquals(TextProvider.get("TitleExpand"), dialogs.poll());
		assertEquals(0x20000, RomManager.getInstance().getRomLength());
		assertEquals(0xFF, RomManager.getInstance().readByte(0x1FFFF));
	}

	@Test
	void editorWindowsOpenAtExitReopenWhereTheyWere() throws Exception {
		CyrenoEd.open(romFile);
		menuItem("MenuEditors", TextProvider.get("MenuText")).doClick();
		Window editor = Arrays.stream(Window.getWindows()).filter(w -> w instanceof TextEditor && w.isShowing()).findFirst().get();
		// the window system's own placement arrives first
		Robot robot = new Robot();
		robot.waitForIdle();
		editor.setLocation(123, 45);
		robot.waitForIdle();
		// close hides the editor and stores in CyrenoEd.properties that it was open.
		CyrenoEd.close();
		assertFalse(showing(TextEditor.class));
		assertEquals("true", load("CyrenoEd.properties").getProperty("WindowTextEditorOpen"));

		// After re-reading the properties, opening the game again shows the editor at the stored
		// location.
		CyrenoEd.loadProperties();
		CyrenoEd.open(romFile);
		robot.waitForIdle();
		editor = Arrays.stream(Window.getWindows()).filter(w -> w instanceof TextEditor && w.isShowing()).findFirst().get();
		assertEquals(new Point(123, 45), editor.getLocation());
		// Closes the editor so it does not stay open into later tests.
		TextEditor.close();
	}

	@Test
	void integerScalingIsStoredAndClosesTheEditors() {
		CyrenoEd.open(romFile);
		menuItem("MenuEditors", TextProvider.get("MenuText")).doClick();
		// Turning integer scaling on stores true and closes the open text editor; the second click
		// stores false again.
		menuItem("MenuSettings", TextProvider.get("SettingsIntegerScaling")).doClick();
		assertEquals("true", CyrenoEd.getProperties().getProperty("IntegerScaling"));
		assertFalse(showing(TextEditor.class));
		menuItem("MenuSettings", TextProvider.get("SettingsIntegerScaling")).doClick();
		assertEquals("false", CyrenoEd.getProperties().getProperty("IntegerScaling"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void startOptionsUseTheLanguageFileWriteLanguageFilesAndPrintResources() throws Exception {
		// A language file xx.ini translates one key only, so the output shows both a translated
		// text and keys that fall back.
		File lang = new File(CyrenoEd.getHomeDirectory(), "lang");
		lang.mkdirs();
		Files.writeString(new File(lang, "xx.ini").toPath(), "MenuFile=Ficheiro\n");
		CyrenoEd.getProperties().setProperty("Language", "xx");
		// close stores the Language property, and the frame is disposed because main builds a new
		// one.
		CyrenoEd.close();
		CyrenoEd.getFrame().dispose();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured, because -printResources prints there.
		System.setOut(new PrintStream(printed, true));
		try {
			CyrenoEd.main(new String[] { "-writeEnglishLanguageFile", "-writeMissingTranslationsFile", "-printResources", romFile.getPath() });
			// Waits for the event dispatch thread to run the work main queued, so the new frame
			// exists before it is checked.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals("Ficheiro", CyrenoEd.getFrame().getJMenuBar().getMenu(0).getText());
		} finally {
			System.setOut(out);
			// Restores English even when an assertion fails, so the texts compared below and in
			// other classes are English.
			TextProvider.setLanguage("en");
		}
		// English.ini holds the text in force when it was written, here the xx translation;
		// Missing.ini lists only untranslated keys, with their English texts.
		assertEquals("Ficheiro", load("English.ini").getProperty("MenuFile"));
		assertNull(load("Missing.ini").getProperty("MenuFile"));
		assertEquals(TextProvider.get("MenuOpen"), load("Missing.ini").getProperty("MenuOpen"));
		// The printed resources include tab-separated lines such as a palette at FB0 and a valid
		// compressed entry; the message shows the whole output when the check fails.
		assertTrue(printed.toString().contains("\tPalette@FB0") && printed.toString().contains("valid\tcompressed"), printed.toString());
	}
}
