package mastersystem;

import java.util.ArrayList;
import java.util.List;

/**
 * The console's video chip in mode 4: 16 KiB of VRAM, 32 colours of CRAM, the control and data
 * ports and the frame bit of the status register. Registers are not kept, nothing here reads them.
 */
public class TMS9918A {

	/** CPU cycles a scanline takes. */
	private static final int CYCLES_PER_LINE = 228;

	/** Cycles from the start of a frame to its end at line 192. */
	private static final int FRAME_END = 192 * CYCLES_PER_LINE;

	private final int[] vram = new int[0x4000];
	private final int[] cram = new int[32];
	private final int cyclesPerFrame;
	private final List<OutputListener> listeners = new ArrayList<>();

	/** Address register (14 bits) and code (0-3) from the last control word. */
	private int address, code;
	/** First control byte while the second is awaited, else -1. */
	private int latch = -1;
	private int readBuffer;
	/** Frames ended by the cycle count of the last status read. */
	private int framesAtStatusRead;

	/**
	 * @param linesPerFrame scanlines in a frame, 262 for NTSC
	 */
	public TMS9918A(int linesPerFrame) {
		cyclesPerFrame = linesPerFrame * CYCLES_PER_LINE;
	}

	/** @return the live VRAM, 0x4000 bytes */
	public int[] getVRAM() {
		return vram;
	}

	/** @return the live CRAM, 32 colours as {@code --BBGGRR} */
	public int[] getCRAM() {
		return cram;
	}

	/**
	 * Adds a listener told {@code (3, vramAddress, cycles)} for each VRAM write and
	 * {@code (2, cramIndex, cycles)} for each CRAM write through the data port.
	 */
	public void addOutputListener(OutputListener listener) {
		listeners.add(listener);
	}

	/**
	 * Takes a byte the CPU writes.
	 *
	 * @param port 0 for the data port, 1 for the control port
	 * @param value the byte
	 * @param cycles the CPU cycles counted so far
	 */
	public void processInput(int port, int value, int cycles) {
		if (port == 1) {
			if (latch < 0) {
				latch = value;
				return;
			}
			code = value >> 6;
			address = (value & 0x3F) << 8 | latch;
			latch = -1;
			if (code == 0) {
				readBuffer = vram[address];
				address = (address + 1) & 0x3FFF;
			}
			// Code 2 writes the first byte to register value & 0x0F, which changes no memory.
			return;
		}
		final int written = address;
		address = (address + 1) & 0x3FFF;
		if (code == 3) {
			cram[written & 31] = value;
			notifyListeners(2, written & 31, cycles);
		}
		else {
			vram[written] = value;
			notifyListeners(3, written, cycles);
		}
	}

	/**
	 * Answers a byte the CPU reads.
	 *
	 * @param port 0 for the data port (the read buffer, refilled from the next address), 1 for
	 *            the status (bit 7 set when a frame has ended since the last status read)
	 * @param cycles the CPU cycles counted so far
	 * @return the byte read
	 */
	public int readByte(int port, int cycles) {
		if (port == 0) {
			final int value = readBuffer;
			readBuffer = vram[address];
			address = (address + 1) & 0x3FFF;
			return value;
		}
		latch = -1;
		// Frames ended by this cycle count: the first ends at line 192, then one every frame.
		final int frames = Math.floorDiv(cycles - FRAME_END, cyclesPerFrame) + 1;
		final int status = frames != framesAtStatusRead ? 0x80 : 0;
		framesAtStatusRead = frames;
		return status;
	}

	private void notifyListeners(int port, int value, int cycles) {
		for (OutputListener listener : listeners) {
			listener.outputAvailable(port, value, cycles);
		}
	}
}
