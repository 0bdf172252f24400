package hacks;

import changes.Change;
import changes.Changable;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.ArrayList;
import java.util.List;

import rom.RomManager;

import transactions.TransactionManager;

/**
 * A named set of ROM patches, {romOffset, byte} pairs, applied as one undoable change.
 */
public class Hack implements Changable {

	private final String name;
	private final int[][] patches;
	private final List<ChangeListener> listeners = new ArrayList<>();

	/**
	 * @param name the name; TextProvider key "Hack" + name is its label
	 * @param patches {romOffset, byte} pairs
	 */
	public Hack(String name, int[][] patches) {
		this.name = name;
		this.patches = patches;
	}

	/** @return the name */
	public String getName() {
		return name;
	}

	/** @return whether every patched byte already holds its value */
	public boolean isApplied() {
		for (int[] patch : patches) {
			if (RomManager.getInstance().readByte(patch[0]) != patch[1]) {
				return false;
			}
		}
		return true;
	}

	/** Writes the patches in one transaction, so one undo reverts them. */
	public void apply() {
		TransactionManager.getInstance().runTransaction(() -> {
			TransactionManager.getInstance().addTransactionObject(this, 0);
			for (int[] patch : patches) {
				RomManager.getInstance().writeByte(patch[0], patch[1]);
			}
		});
	}

	@Override
	public String getChangeName() {
		return TextProvider.get("Hack" + name);
	}

	@Override
	public void fireChangeOccurred(Change change) {
		for (ChangeListener listener : new ArrayList<>(listeners)) {
			listener.changeOccurred(change);
		}
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
}
