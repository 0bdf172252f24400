package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.TextData;
import data.Tiles;
import data.Tileset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import mastersystem.Renderer;

import transactions.TransactionManager;

/**
 * Shows the screen the game prints a message on (name table at VRAM 0x3800, patterns from the
 * tileset) with a caret on a character cell; typed characters overwrite the message's characters.
 */
@SuppressWarnings("serial")
public class TextPanel extends ScalablePanel {

	private TextData textData;
	private TextData.TextHandle handle;
	private Tileset tileset;
	private Palette palette;
	private int caret = -1;

	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			render();
		}
	};

	/**
	 * Creates a panel showing the first message. {@code tiles} is the font's block, which the
	 * tileset holds too.
	 */
	public TextPanel(TextData textData, Tileset tileset, Palette palette, Tiles tiles) {
		super(256, 192);
		setPreferredScale(2);
		setFocusable(true);
		setTextData(textData, tileset, palette, tiles);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				final Point p = toImage(e.getPoint());
				if (p != null) {
					caret = p.y / 8 * 32 + p.x / 8;
					repaint();
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				final int step = e.getKeyCode() == KeyEvent.VK_LEFT ? -1 : e.getKeyCode() == KeyEvent.VK_RIGHT ? 1
						: e.getKeyCode() == KeyEvent.VK_UP ? -32 : e.getKeyCode() == KeyEvent.VK_DOWN ? 32 : 0;
				if (step != 0 && caret + step >= 0 && caret + step < 32 * 24) {
					caret += step;
					repaint();
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
				if (!e.isControlDown() && !e.isAltDown() && !e.isMetaDown())
					type(e.getKeyChar());
			}
		});
	}

	/**
	 * Writes a character at the caret as one undo step and moves the caret to the next
	 * character cell; characters the game lacks, and cells holding no character, are ignored.
	 */
	private void type(final char c) {
		final boolean[] written = new boolean[1];
		TransactionManager.getInstance().runTransaction(() -> written[0] = textData.setCharacter(caret, c));
		if (written[0]) {
			for (int i = caret + 1; i < 32 * 24; i++)
				if (textData.isCharacter(i)) {
					caret = i;
					break;
				}
			repaint();
		}
	}

	/**
	 * Shows another message.
	 */
	public void setMessageToShow(TextData.TextHandle handle) {
		this.handle = handle;
		caret = -1;
		render();
	}

	/**
	 * Shows other text data; the message shown stays.
	 */
	public void setTextData(TextData textData, Tileset tileset, Palette palette, Tiles tiles) {
		if (this.textData != null) {
			this.textData.removeChangeListener(changeListener);
			this.tileset.removeChangeListener(changeListener);
			this.palette.removeChangeListener(changeListener);
		}
		this.textData = textData;
		this.tileset = tileset;
		this.palette = palette;
		textData.addChangeListener(changeListener);
		tileset.addChangeListener(changeListener);
		palette.addChangeListener(changeListener);
		render();
	}

	/** Runs the message again (the text data then knows where its characters are) and draws it. */
	private void render() {
		final int[] names = textData.getVRAM(handle, 0);
		final int[] vram = tileset.getVRAM();
		final Color[] colors = toColors(palette);
		final Graphics2D g = image.createGraphics();
		for (int i = 0; i < 32 * 24; i++)
			Renderer.renderCharacter(vram, names[0x3800 + 2 * i] | names[0x3801 + 2 * i] << 8, i % 32 * 8, i / 32 * 8, colors, g);
		g.dispose();
		// a new message starts with the caret on its first character
		for (int i = 0; caret < 0 && i < 32 * 24; i++)
			if (textData.isCharacter(i))
				caret = i;
		repaint();
	}

	@Override
	protected void paintOverlay(Graphics2D g, float scale) {
		if (caret >= 0)
			paintMarker(g, scale, caret % 32 * 8, caret / 32 * 8, 8, 8);
	}

	/**
	 * Copies the message's text to the clipboard.
	 */
	public void copyToClipboard() {
		setClipboardText(textData.getText());
	}

	/**
	 * True when the clipboard holds text.
	 */
	public boolean canPasteFromClipboard() {
		return getClipboardText() != null;
	}

	/**
	 * Writes the clipboard's text over the message from the caret on, as one undo step; the
	 * message does not grow.
	 */
	public void pasteFromClipboard() {
		final String text = getClipboardText();
		if (text != null)
			TransactionManager.getInstance().runTransaction(() -> textData.setText(text, caret));
	}
}
