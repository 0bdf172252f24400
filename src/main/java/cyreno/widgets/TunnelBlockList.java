/*
 * Shows tunnel blocks as a scrollable Swing list, each drawn into a 64x64 image from its name
 * table, the tileset's VRAM and a color table built from the palette. setTunnelBlocks moves the
 * change listeners from the previous tileset and palette to the new ones, rebuilds the colors and
 * calls update, which replaces every list element. Tileset and palette changes redraw through
 * those listeners. Each element holds a prebuilt panel that the renderer returns, recoloring its
 * background for selection.
 */
package cyreno.widgets;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.Tileset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import mastersystem.Renderer;

import cyreno.data.TunnelBlock;

public class TunnelBlockList extends JScrollPane {

	private final JList<TunnelBlockElement> list;

	/**
	 * Converted palette, one entry per palette color in order; each 6-bit value holds 2 bits per
	 * channel scaled 0..3 to 0..255, so 0x39 gives red 85, green 170, blue 255.
	 */
	private Color[] colors = new Color[32];

	private TunnelBlock[] tunnelBlocks;
	private Tileset tileset;
	private Palette palette;
	private boolean zoomed;

	public TunnelBlockList(TunnelBlock[] tunnelBlocks, Tileset tileset, Palette palette) {

		list = new JList<>();

		setViewportView(list);
		// The renderer reuses each element's own panel and only changes its background, so cells
		// are never rebuilt here.
		list.setCellRenderer(new ListCellRenderer<TunnelBlockElement>() {
			@Override
			public Component getListCellRendererComponent(final JList<? extends TunnelBlockElement> list,
					final TunnelBlockElement value, int index, boolean isSelected, boolean cellHasFocus) {

				if (isSelected) {
					value.getComponent()
							.setBackground(list.getSelectionBackground());
				} else {
					value.getComponent()
							.setBackground(list.getBackground());
				}
				return value.getComponent();
			}
		});

		list.setDragEnabled(true);

		list.setFocusable(false);
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		setFocusable(false);

		// Listener fields are initialized before this body runs; this.tileset and this.palette are
		// still null, so nothing is removed.
		setTunnelBlocks(tunnelBlocks, tileset, palette);
	}

	/**
	 * Redraw the tunnel blocks when the tileset or palette is changed.
	 */
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change c) {
			// Redraws only when the data reported for the tileset is 256 or more; smaller values
			// are ignored.
			if (c.getData(tileset) >= 256) {
				TunnelBlockList.this.update();
			}
		}
	};
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change c) {
			int index = c.getData(palette);

			// Negative data of -2 or below refreshes entries 16 to 31; -1 and values 0 to 15
			// change nothing.
			if (index < 0) {
				// Update the second half of the palette
				if (-index - 1 >= 1) {
					for (int i = 16; i < 32; i++) {
						int c1 = palette.getColors()[i];
						colors[i] = new Color((c1 & 0x03) * 255 / 3, (((c1 & 0xC) >> 2) * 255) / 3,
								(((c1 & 0x30) >> 4) * 255) / 3);
					}
					TunnelBlockList.this.update();
				}
			} else if (index >= 16) {
				// Update 1 color
				int c2 = palette.getColors()[index];
				colors[index] = new Color((c2 & 0x03) * 255 / 3, (((c2 & 0xC) >> 2) * 255) / 3,
						(((c2 & 0x30) >> 4) * 255) / 3);
				TunnelBlockList.this.update();
			}
		}
	};

	public void setTunnelBlocks(TunnelBlock[] tunnelBlocks, Tileset tileset, Palette palette) {
		if (this.tileset != null) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.tunnelBlocks = tunnelBlocks;
		this.tileset = tileset;
		this.palette = palette;

		copyColors();

		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);

		update();
	}

	private void copyColors() {
		int colorIndex = 0;
		for (int c1 : palette.getColors()) {
			colors[colorIndex++] = new Color((c1 & 0x03) * 255 / 3, (((c1 & 0xC) >> 2) * 255) / 3,
					(((c1 & 0x30) >> 4) * 255) / 3);
		}
	}

	public void setZoomed(boolean zoomed) {
		// update runs before resizing so the rebuilt images already use the new scale; the width
		// is then doubled or halved and pinned as the preferred size.
		if (zoomed != this.zoomed) {
			this.zoomed = zoomed;
			update();

			if (zoomed) {
				setSize(getWidth() * 2, getPreferredSize().height);
			} else {
				setSize(getWidth() / 2, getPreferredSize().height);
			}
			setPreferredSize(getSize());
		}
	}

	private void update() {
		int index = 0;

		TunnelBlockElement[] elements = new TunnelBlockElement[tunnelBlocks.length];

		int[] vram = tileset.getVRAM();
		for (TunnelBlock tunnel : tunnelBlocks) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			int[] nameTable = tunnel.getNameTable();
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					// The name table has two entries per cell and 16 per row, so y=1, x=3 gives
					// n=22.
					int n = (y << 4) | (x << 1);

					// The low byte plus the low nibble of the next entry form a 12-bit tile
					// number: entries 0x40 and 0x21 give 0x140.
					int tileNumber = (nameTable[n + 1] & 0x0F) << 8 | nameTable[n];
					Renderer.renderCharacter(vram, tileNumber, x * 8, y * 8, colors, g);
				}
			}
			elements[index] = new TunnelBlockElement(tunnel.getAddress(), img);
			index++;
		}
		list.setListData(elements);
		// All images share one size, so the first element sizes every cell.
		list.setPrototypeCellValue(list.getModel().getElementAt(0));
	}

	@Override
	public void setBackground(Color bg) {
		// Until list is assigned, the scroll pane takes the color itself.
		if (list != null) {
			list.setBackground(bg);
		} else {
			super.setBackground(bg);
		}
	}

	private class TunnelBlockElement {
		private final int address;
		private final JComponent component;

		private TunnelBlockElement(int address, BufferedImage img) {
			this.address = address;
			component = new JPanel();
			// zoomed is read once here, so changing zoom needs a fresh update.
			JLabel label = new JLabel(new ImageIcon(zoomed ? img.getScaledInstance(img.getWidth() * 2, img.getHeight() * 2, Image.SCALE_DEFAULT) : img));
			component.add(label);
		}

		public JComponent getComponent() {
			return component;
		}

		@Override
		public String toString() {
			// Gives the text form, such as "Tunnel 1a2b" for address 0x1A2B, in lower-case hex.
			return "Tunnel " + Integer.toHexString(address);
		}
	}
}
