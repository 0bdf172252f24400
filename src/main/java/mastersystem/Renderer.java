package mastersystem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Draws the video chip's 8x8 patterns: 32 bytes each, 4 bytes a row holding bit planes 0-3, bit 7
 * the leftmost pixel.
 */
public final class Renderer {

	private Renderer() {
	}

	/**
	 * Draws one opaque background cell.
	 *
	 * @param vram the 16 KiB VRAM
	 * @param ch the name-table entry: pattern in bits 0-8, horizontal flip bit 9, vertical flip
	 *            bit 10, colours 16-31 when bit 11 is set
	 * @param x left pixel
	 * @param y top pixel
	 * @param colors the 32 colours
	 * @param g where to draw
	 */
	public static void renderCharacter(int[] vram, int ch, int x, int y, Color[] colors, Graphics2D g) {
		final int base = (ch & 0x1FF) * 32;
		final int palette = (ch & 0x800) != 0 ? 16 : 0;
		for (int row = 0; row < 8; row++) {
			final int src = base + 4 * ((ch & 0x400) != 0 ? 7 - row : row);
			// Runs of one colour are drawn as one rectangle.
			int runStart = 0, runColor = -1;
			for (int col = 0; col <= 8; col++) {
				final int c = col < 8 ? palette + pixel(vram, src, (ch & 0x200) != 0 ? col : 7 - col) : -1;
				if (c != runColor) {
					if (runColor >= 0) {
						g.setColor(colors[runColor]);
						g.fillRect(x + runStart, y + row, col - runStart, 1);
					}
					runStart = col;
					runColor = c;
				}
			}
		}
	}

	/**
	 * Draws one sprite pattern from VRAM 0x2000 with colours 16-31, colour 0 transparent, clipped
	 * to the image.
	 *
	 * @param vram the 16 KiB VRAM
	 * @param pattern the sprite pattern number, 0-255
	 * @param x left pixel, may lie outside the image
	 * @param y top pixel, may lie outside the image
	 * @param colors the 32 colours
	 * @param img where to draw
	 */
	public static void renderSpriteCharacter(int[] vram, int pattern, int x, int y, Color[] colors, BufferedImage img) {
		final int base = 0x2000 + pattern * 32;
		for (int row = 0; row < 8; row++) {
			if (y + row < 0 || y + row >= img.getHeight()) {
				continue;
			}
			for (int col = 0; col < 8; col++) {
				final int c = pixel(vram, base + 4 * row, 7 - col);
				if (c != 0 && x + col >= 0 && x + col < img.getWidth()) {
					img.setRGB(x + col, y + row, colors[16 + c].getRGB());
				}
			}
		}
	}

	/** Colour 0-15 of the pixel at the given bit of the row starting at {@code src}. */
	private static int pixel(int[] vram, int src, int bit) {
		return (vram[src] >> bit & 1) | (vram[src + 1] >> bit & 1) << 1 | (vram[src + 2] >> bit & 1) << 2
				| (vram[src + 3] >> bit & 1) << 3;
	}
}
