package panels;

import data.Palette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;

/**
 * Base of the panels: shows an image rendered at scale 1, enlarged to fit the panel, and holds the
 * scaling shared by the panels, the action listeners and the clipboard helpers.
 */
@SuppressWarnings("serial")
public abstract class ScalablePanel extends JPanel {

	/** Tints of the game's eight tile attributes; attribute 0 (passable) is not tinted. */
	private static final Color[] ATTRIBUTE_COLORS = { null, new Color(0, 0, 255, 96), new Color(255, 255, 0, 96),
			new Color(255, 0, 0, 112), new Color(128, 128, 128, 128), new Color(0, 255, 0, 96),
			new Color(255, 128, 0, 96), new Color(255, 0, 255, 96) };

	/** The content at scale 1; subclasses render into it. */
	protected BufferedImage image;

	private float preferredScale = 1;
	private boolean integerScaling;
	private boolean matchParentWidth;
	private ScalablePanel scaleParent;
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();

	private final ComponentAdapter parentResized = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			revalidate();
			repaint();
		}
	};

	/**
	 * Creates a panel showing an image of the given size at scale 1.
	 */
	protected ScalablePanel(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * The scale the image is drawn at: the largest that fits the panel (a whole number with
	 * integer scaling), or the scale it asks for while the panel is not laid out.
	 */
	public float getScale() {
		final Insets in = getInsets();
		final int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
		if (w <= 0 || h <= 0)
			return round(getLayoutScale());
		return round(Math.min((float) w / image.getWidth(), (float) h / image.getHeight()));
	}

	/**
	 * The scale the preferred size is computed from: the scale parent's, the one filling the
	 * parent's width, or the preferred scale.
	 */
	private float getLayoutScale() {
		if (scaleParent != null)
			return scaleParent.getLayoutScale();
		if (matchParentWidth && getParent() != null && getParent().getWidth() > 0) {
			final Insets in = getInsets();
			return (float) (getParent().getWidth() - in.left - in.right) / image.getWidth();
		}
		return preferredScale;
	}

	private float round(float scale) {
		return integerScaling ? Math.max(1, (int) scale) : scale;
	}

	/**
	 * Sets the scale the panel asks its container for.
	 */
	public void setPreferredScale(float scale) {
		preferredScale = scale;
		revalidate();
		repaint();
	}

	/**
	 * Limits the scale to whole numbers.
	 */
	public void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
		revalidate();
		repaint();
	}

	/**
	 * Makes this panel take its size from another panel's scale, following it when it is resized.
	 */
	public void setScaleParent(ScalablePanel parent) {
		if (scaleParent != null)
			scaleParent.removeComponentListener(parentResized);
		scaleParent = parent;
		parent.addComponentListener(parentResized);
		revalidate();
	}

	/**
	 * When set, the panel asks for the scale that fills its parent's width.
	 */
	public void setMatchParentWidth(boolean match) {
		matchParentWidth = match;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		final Insets in = getInsets();
		final float scale = round(getLayoutScale());
		return new Dimension((int) Math.ceil(image.getWidth() * scale) + in.left + in.right,
				(int) Math.ceil(image.getHeight() * scale) + in.top + in.bottom);
	}

	/**
	 * Converts a point of the panel to a pixel of the image, or null outside it.
	 */
	protected Point toImage(Point p) {
		final Insets in = getInsets();
		final float scale = getScale();
		final int x = (int) ((p.x - in.left) / scale), y = (int) ((p.y - in.top) / scale);
		if (p.x < in.left || p.y < in.top || x >= image.getWidth() || y >= image.getHeight())
			return null;
		return new Point(x, y);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		final Insets in = getInsets();
		final float scale = getScale();
		final Graphics2D g2 = (Graphics2D) g.create(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
		g2.drawImage(image, 0, 0, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), null);
		paintOverlay(g2, scale);
		g2.dispose();
	}

	/**
	 * Draws markers over the scaled image, in panel pixels from the image's top-left corner.
	 */
	protected abstract void paintOverlay(Graphics2D g, float scale);

	/**
	 * Outlines the image rectangle x, y, w, h (image pixels) in white and black.
	 */
	protected static void paintMarker(Graphics2D g, float scale, int x, int y, int w, int h) {
		final int x0 = Math.round(x * scale), y0 = Math.round(y * scale);
		final int x1 = Math.round((x + w) * scale) - 1, y1 = Math.round((y + h) * scale) - 1;
		g.setColor(Color.BLACK);
		g.drawRect(x0, y0, x1 - x0, y1 - y0);
		g.setColor(Color.WHITE);
		g.drawRect(x0 + 1, y0 + 1, x1 - x0 - 2, y1 - y0 - 2);
	}

	/**
	 * Tints the 8x8 cell at image pixel x, y with the game attribute in flag bits 5-7 and writes
	 * its number.
	 */
	protected static void paintAttribute(Graphics2D g, float scale, int flags, int x, int y) {
		final int attribute = (flags >> 5) & 7;
		if (attribute == 0)
			return;
		final int x0 = Math.round(x * scale), y0 = Math.round(y * scale);
		final int size = Math.round((x + 8) * scale) - x0;
		g.setColor(ATTRIBUTE_COLORS[attribute]);
		g.fillRect(x0, y0, size, size);
		g.setColor(Color.WHITE);
		g.drawString(Integer.toString(attribute), x0 + 1, y0 + Math.min(size, g.getFontMetrics().getAscent()));
	}

	/**
	 * The 32 colours of a palette (6-bit --BBGGRR); entries past its size are black.
	 */
	protected static Color[] toColors(Palette palette) {
		final Color[] colors = new Color[32];
		final int[] c = palette.getColors();
		for (int i = 0; i < colors.length; i++)
			colors[i] = i < c.length ? new Color((c[i] & 3) * 255 / 3, ((c[i] >> 2) & 3) * 255 / 3, ((c[i] >> 4) & 3) * 255 / 3)
					: Color.BLACK;
		return colors;
	}

	/**
	 * Adds a listener told about the user's picks.
	 */
	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	/**
	 * Tells every action listener that the selection changed.
	 */
	protected void fireActionPerformed() {
		final ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
		for (ActionListener l : new LinkedList<ActionListener>(listeners))
			l.actionPerformed(e);
	}

	/**
	 * Puts plain text on the system clipboard.
	 */
	protected static void setClipboardText(String text) {
		final StringSelection s = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
	}

	/**
	 * The system clipboard's plain text, or null when it holds none.
	 */
	protected static String getClipboardText() {
		try {
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses lines of hexadecimal numbers separated by spaces, or returns null when the text is
	 * not rows x columns of them, each at most max.
	 */
	protected static int[][] parseHex(String text, int rows, int columns, int max) {
		if (text == null)
			return null;
		final String[] lines = text.trim().split("\\R");
		if (lines.length != rows)
			return null;
		final int[][] values = new int[rows][columns];
		for (int y = 0; y < rows; y++) {
			final String[] words = lines[y].trim().split("\\s+");
			if (words.length != columns)
				return null;
			for (int x = 0; x < columns; x++) {
				try {
					values[y][x] = Integer.parseInt(words[x], 16);
				} catch (NumberFormatException e) {
					return null;
				}
				if (values[y][x] < 0 || values[y][x] > max)
					return null;
			}
		}
		return values;
	}

	/**
	 * Formats rows of numbers as lines of hexadecimal numbers with the given digits.
	 */
	protected static String toHex(int[][] values, int digits) {
		final StringBuilder s = new StringBuilder();
		for (int[] row : values) {
			for (int x = 0; x < row.length; x++)
				s.append(x > 0 ? " " : "").append(String.format("%0" + digits + "X", row[x]));
			s.append('\n');
		}
		return s.toString();
	}
}
