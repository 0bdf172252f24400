/*
 * Checks Renderer's two drawing paths against a VRAM array filled by hand and a 32-entry colour
 * table. A pattern takes 32 bytes, four plane bytes per row, and bit 7 is the leftmost pixel.
 * renderCharacter draws every pixel, colour 0 included, through a Graphics and reads the flips and
 * palette from the name word. renderSpriteCharacter reads patterns starting at 0x2000, uses
 * colours 16–31, leaves colour-0 pixels untouched and clips at the image edges.
 */
package mastersystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Background cells and sprites drawn from VRAM patterns as RoomPanel and TunnelBlockList draw them. */
class RendererTest {

	/**
	 * One int per VRAM byte, covering 0x4000 bytes.
	 */
	private final int[] vram = new int[0x4000];
	/**
	 * Every index gets a distinct RGB value, so a pixel's colour shows which index was drawn.
	 */
	private final Color[] colors = new Color[32];

	RendererTest() {
		for (int i = 0; i < 32; i++) {
			colors[i] = new Color(i * 8, 255 - i * 8, i);
		}
	}

	private int rgb(int colour) {
		return colors[colour].getRGB();
	}

	@Test
	void charactersAreOpaqueAndFlipAndSwitchPalette() {
		// Pattern 0x101: top row colour 1 at the left and 2 at the right, bottom row colour 4 at the left.
		final int p = 0x101 * 32;
		// Plane 0 bit 7 gives pixel (0, 0) colour 1, plane 1 bit 0 gives pixel (7, 0) colour 2,
		// and row 7 plane 2 bit 7 gives pixel (0, 7) colour 4.
		vram[p] = 0x80;
		vram[p + 1] = 0x01;
		vram[p + 28 + 2] = 0x80;
		final BufferedImage img = new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = img.createGraphics();
		Renderer.renderCharacter(vram, 0x101, 0, 0, colors, g);
		// Name word 0x701 is pattern 0x101 plus bits 0x200 and 0x400, which flip it both ways at x
		// = 8, so colour 1 ends up at (15, 7).
		Renderer.renderCharacter(vram, 0x701, 8, 0, colors, g);
		// Bit 0x800 in 0x901 moves the pattern to colours 16–31, so colour 1 draws as 17 and
		// colour 0 as 16.
		Renderer.renderCharacter(vram, 0x901, 16, 0, colors, g);
		g.dispose();

		assertEquals(rgb(1), img.getRGB(0, 0));
		assertEquals(rgb(2), img.getRGB(7, 0));
		assertEquals(rgb(0), img.getRGB(1, 0), "colour 0 is drawn");
		assertEquals(rgb(4), img.getRGB(0, 7));

		assertEquals(rgb(1), img.getRGB(15, 7));
		assertEquals(rgb(2), img.getRGB(8, 7));
		assertEquals(rgb(4), img.getRGB(15, 0));

		assertEquals(rgb(17), img.getRGB(16, 0));
		assertEquals(rgb(16), img.getRGB(17, 0));
		assertEquals(rgb(20), img.getRGB(16, 7));
	}

	@Test
	void spritesComeFrom0x2000WithTransparentColourZeroAndAreClipped() {
		// Sprite pattern 3: row 0 all colour 1, row 1 colour 5 at both ends.
		final int p = 0x2000 + 3 * 32;
		// Row 0 plane 0 is all set, giving colour 1; in row 1, planes 0 and 2 set pixels 0 and 7,
		// giving colour 1 | 4 = 5.
		vram[p] = 0xFF;
		vram[p + 4] = 0x81;
		vram[p + 6] = 0x81;
		final int background = Color.MAGENTA.getRGB();
		final BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				img.setRGB(x, y, background);
			}
		}
		// At y = -1, row 0 is clipped and row 1 lands on y = 0, so colour 5 shows as 21 at x = 12
		// and pixel 7 at x = 19 falls outside.
		Renderer.renderSpriteCharacter(vram, 3, 12, -1, colors, img);
		// At x = -4, only pixels 4–7 land on x = 0–3: row 0 gives 17 there and row 1 gives 21 only
		// at x = 3.
		Renderer.renderSpriteCharacter(vram, 3, -4, 14, colors, img);

		assertEquals(rgb(21), img.getRGB(12, 0));
		assertEquals(background, img.getRGB(13, 0), "colour 0 leaves the background");
		assertEquals(background, img.getRGB(12, 1));
		assertEquals(rgb(17), img.getRGB(0, 14));
		assertEquals(rgb(17), img.getRGB(3, 14));
		assertEquals(background, img.getRGB(4, 14));
		assertEquals(rgb(21), img.getRGB(3, 15));
		assertEquals(background, img.getRGB(0, 15));
	}
}
