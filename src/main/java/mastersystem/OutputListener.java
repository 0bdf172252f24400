package mastersystem;

/**
 * Receives what a chip puts out: a CPU's memory writes and port accesses, or a video chip's
 * memory writes.
 */
public interface OutputListener {

	/**
	 * Called for each output of the chip.
	 * 
	 * @param port the port or memory address written to (its meaning depends on the chip)
	 * @param value the value written, or -1 for a port read that waits for {@code setInput}
	 * @param cycles the cycles counted when the output happened
	 */
	void outputAvailable(int port, int value, int cycles);
}
