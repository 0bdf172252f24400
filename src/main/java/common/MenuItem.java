package common;

import javax.swing.JMenuItem;

/**
 * A menu item with a label and, optionally, a mnemonic character.
 */
@SuppressWarnings("serial")
public class MenuItem extends JMenuItem {

	/** @param text the label */
	public MenuItem(String text) {
		super(text);
	}

	/**
	 * @param text the label
	 * @param mnemonic the mnemonic character (either case)
	 */
	public MenuItem(String text, char mnemonic) {
		super(text);
		setMnemonic(mnemonic);
	}
}
