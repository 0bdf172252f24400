/*
 * Drives the video chip through processInput(port, value, cycles) and readByte(port, cycles). Port
 * 1 takes control pairs, the address low byte first and then a byte with the code in its top two
 * bits above the high six address bits. Port 0 then reads or writes VRAM or CRAM at the address,
 * which moves on by one each time. The frame test shows that a frame lasts 262 × 228 cycles with
 * the instance built on 262.
 */
package mastersystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The video chip as the name-table, text and room loaders drive it: ports 0 (data) and 1 (control). */
class TMS9918ATest {

	/**
	 * JUnit creates a new test instance for each method, so every test starts with a fresh chip.
	 */
	private final TMS9918A vdp = new TMS9918A(262);

	/**
	 * Packs a control pair: control(0x3FFE, 1) sends 0xFE and then 1 << 6 | 0x3F = 0x7F.
	 */
	private void control(int address, int code) {
		vdp.processInput(1, address & 0xFF, 0);
		vdp.processInput(1, code << 6 | address >> 8, 0);
	}

	@Test
	void vramWritesIncrementTheAddressAndRegisterWritesChangeNoMemory() {
		// Three writes from 0x3FFE reach 0x3FFE, 0x3FFF and then 0x0000.
		control(0x3FFE, 1);
		for (int v : new int[] { 0x11, 0x22, 0x33 }) {
			vdp.processInput(0, v, 0);
		}
		assertEquals(0x11, vdp.getVRAM()[0x3FFE]);
		assertEquals(0x22, vdp.getVRAM()[0x3FFF]);
		assertEquals(0x33, vdp.getVRAM()[0], "the address wraps at 14 bits");

		final int[] vram = vdp.getVRAM().clone();
		final int[] cram = vdp.getCRAM().clone();
		// 0x81 >> 6 is code 2, a register write, which changes neither memory.
		vdp.processInput(1, 0xFF, 0);
		vdp.processInput(1, 0x81, 0);
		assertArrayEquals(vram, vdp.getVRAM());
		assertArrayEquals(cram, vdp.getCRAM());
	}

	@Test
	void cramWritesStoreColoursWithTheIndexWrapping() {
		// Code 3 selects CRAM at index 31; the second write wraps to index 0 of its 32 entries.
		control(0x001F, 3);
		vdp.processInput(0, 0x2D, 0);
		vdp.processInput(0, 0x3F, 0);
		assertEquals(0x2D, vdp.getCRAM()[31]);
		assertEquals(0x3F, vdp.getCRAM()[0]);
		assertEquals(0, vdp.getVRAM()[0x1F], "CRAM writes leave VRAM alone");
	}

	@Test
	void vramReadsGoThroughTheBufferAndStatusReadsResetTheLatch() {
		vdp.getVRAM()[0x1234] = 5;
		vdp.getVRAM()[0x1235] = 6;
		// A lone first control byte leaves the pair half done; the status read below resets it, so
		// control(0x1234, 0) is taken as one whole pair.
		vdp.processInput(1, 0x77, 0);
		vdp.readByte(1, 0);
		control(0x1234, 0);
		// Code 0 sets up reads, which return VRAM bytes in order: 5 from 0x1234 and then 6.
		assertEquals(5, vdp.readByte(0, 0));
		assertEquals(6, vdp.readByte(0, 0));
	}

	@Test
	void statusFrameBitIsSetOnceAFrameHasEnded() {
		// The frame ends after 192 × 228 = 43776 cycles and lasts 262 × 228 = 59736, so the bit is
		// set again from cycle 103512.
		final int frameEnd = 192 * 228, frame = 262 * 228;
		assertEquals(0, vdp.readByte(1, frameEnd - 1));
		assertEquals(0x80, vdp.readByte(1, frameEnd) & 0x80);
		assertEquals(0, vdp.readByte(1, frameEnd + 10) & 0x80, "the read cleared it");
		assertEquals(0, vdp.readByte(1, frameEnd + frame - 1) & 0x80);
		assertEquals(0x80, vdp.readByte(1, frameEnd + frame) & 0x80);
	}

	@Test
	void listenersHearOnlyDataWritesWithTheirAddressAndCycles() {
		final List<String> events = new ArrayList<>();
		// Each event is recorded as port:hex value@cycles.
		vdp.addOutputListener((port, value, cycles) -> events.add(port + ":" + Integer.toHexString(value) + "@" + cycles));
		control(0x3842, 1);
		vdp.processInput(0, 0x41, 100);
		vdp.processInput(0, 0x01, 120);
		vdp.processInput(1, 0x02, 0);
		vdp.processInput(1, 0x82, 0);
		control(0x0005, 3);
		vdp.processInput(0, 0x3F, 140);
		// A VRAM write reports port 3 with its address, and a CRAM write reports port 2 with its
		// index; the register write on port 1 reports nothing.
		assertEquals(List.of("3:3842@100", "3:3843@120", "2:5@140"), events);
	}
}
