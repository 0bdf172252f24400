package transactions;

import changes.Changable;
import changes.Change;
import changes.UndoRedoManager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import rom.RomManager;

/**
 * Groups ROM writes into undoable steps. While a transaction is open, {@link RomManager}
 * reports every byte write here and the first old value of each address is kept; a commit turns
 * the bytes that differ into one {@link Change}. Writes with no open transaction are not recorded.
 */
public class TransactionManager {

	private static final TransactionManager INSTANCE = new TransactionManager();

	private boolean open;

	/** true while runTransaction runs its Runnable; a nested runTransaction joins it */
	private boolean running;

	/** true while undo or redo writes */
	private boolean suspended;

	/** registered objects with their last data */
	private final Map<Changable, Integer> objects = new LinkedHashMap<Changable, Integer>();

	/** address -> first old byte since the last commit */
	private final Map<Integer, Integer> oldBytes = new LinkedHashMap<Integer, Integer>();

	/**
	 * @return the transaction manager
	 */
	public static TransactionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens a transaction with no objects, committing and closing an open one first.
	 */
	public void startTransaction() {
		close();
		open = true;
	}

	/**
	 * Registers an object about to change, before its writes; opens a transaction if none is open.
	 * 
	 * @param object the object
	 * @param data which part of it changes ({@link Change#getData}); the last one registered counts
	 */
	public void addTransactionObject(Changable object, int data) {
		if (!open) {
			startTransaction();
		}
		objects.put(object, data);
	}

	/**
	 * Turns the bytes changed since the last commit into one step of the undo history and tells
	 * the registered objects' listeners. When no byte changed, nothing is recorded and nobody is
	 * told. The transaction stays open with the same objects.
	 */
	public void commit() {
		if (!open) {
			return;
		}
		int[] addresses = new int[oldBytes.size()];
		int[] oldValues = new int[addresses.length];
		int[] newValues = new int[addresses.length];
		int n = 0;
		for (Map.Entry<Integer, Integer> e : oldBytes.entrySet()) {
			int value = RomManager.getInstance().readByte(e.getKey());
			// a byte written back to its old value is no change
			if (value != e.getValue()) {
				addresses[n] = e.getKey();
				oldValues[n] = e.getValue();
				newValues[n++] = value;
			}
		}
		oldBytes.clear();
		if (n == 0) {
			return;
		}
		Change change = new Change(objects, Arrays.copyOf(addresses, n), Arrays.copyOf(oldValues, n),
				Arrays.copyOf(newValues, n));
		UndoRedoManager.getInstance().addChange(change);
		change.fire();
	}

	/**
	 * Runs {@code runnable} as one step: start, run, commit, close. An open transaction (an entity
	 * drag) is committed and closed first. Called while another runTransaction runs, the Runnable
	 * becomes part of that one's step.
	 * 
	 * @param runnable the edit
	 */
	public void runTransaction(Runnable runnable) {
		if (running) {
			runnable.run();
			return;
		}
		startTransaction();
		running = true;
		try {
			runnable.run();
		} finally {
			running = false;
			close();
		}
	}

	/**
	 * Called by the ROM for each byte written, before the write.
	 * 
	 * @param address the ROM offset
	 * @param oldValue the byte there before the write
	 */
	public void recordWrite(int address, int oldValue) {
		if (open && !suspended && !oldBytes.containsKey(address)) {
			oldBytes.put(address, oldValue);
		}
	}

	/**
	 * Runs {@code runnable} with its ROM writes not recorded (undo and redo).
	 * 
	 * @param runnable the writes
	 */
	public void runUnrecorded(Runnable runnable) {
		suspended = true;
		try {
			runnable.run();
		} finally {
			suspended = false;
		}
	}

	/** Commits and closes an open transaction. */
	private void close() {
		commit();
		open = false;
		objects.clear();
	}
}
