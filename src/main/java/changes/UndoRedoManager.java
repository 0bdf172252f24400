package changes;

import java.util.ArrayList;
import java.util.List;

import transactions.TransactionManager;

/**
 * The one undo history of the ROM. Steps are kept in the order they were applied; with an object
 * the newest step that involves it is undone or redone, without one the newest step overall.
 */
public class UndoRedoManager {

	private static final UndoRedoManager INSTANCE = new UndoRedoManager();

	/** Steps that can be undone, the newest last. */
	private final List<Change> undoable = new ArrayList<Change>();

	/** Steps that can be redone, the most recently undone last. */
	private final List<Change> redoable = new ArrayList<Change>();

	/**
	 * @return the undo/redo manager
	 */
	public static UndoRedoManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds a committed step to the history; what could be redone is forgotten.
	 * 
	 * @param change the step
	 */
	public void addChange(Change change) {
		undoable.add(change);
		redoable.clear();
	}

	/** Forgets the whole history. */
	public void clear() {
		undoable.clear();
		redoable.clear();
	}

	/** Undoes the newest step that involves the object, if any. */
	public void undo(Object object) {
		apply(true, object);
	}

	/** Redoes the most recently undone step that involves the object, if any. */
	public void redo(Object object) {
		apply(false, object);
	}

	/** @return {@code true} if a step involving the object can be undone */
	public boolean canUndo(Object object) {
		return find(undoable, object) >= 0;
	}

	/** @return {@code true} if a step involving the object can be redone */
	public boolean canRedo(Object object) {
		return find(redoable, object) >= 0;
	}

	/** Undoes the newest step, if any. */
	public void undo() {
		apply(true, null);
	}

	/** Redoes the most recently undone step, if any. */
	public void redo() {
		apply(false, null);
	}

	/** @return {@code true} if a step can be undone */
	public boolean canUndo() {
		return !undoable.isEmpty();
	}

	/** @return {@code true} if a step can be redone */
	public boolean canRedo() {
		return !redoable.isEmpty();
	}

	/** Index of the newest step involving the object (any step for null), or -1. */
	private static int find(List<Change> steps, Object object) {
		for (int i = steps.size() - 1; i >= 0; i--) {
			if (object == null || steps.get(i).involves(object)) {
				return i;
			}
		}
		return -1;
	}

	private void apply(final boolean undo, Object object) {
		// Writes still open in a transaction become a step first, so the history stays in order.
		TransactionManager.getInstance().commit();
		List<Change> from = undo ? undoable : redoable;
		int index = find(from, object);
		if (index < 0) {
			return;
		}
		final Change change = from.remove(index);
		TransactionManager.getInstance().runUnrecorded(new Runnable() {
			@Override
			public void run() {
				change.write(undo);
			}
		});
		(undo ? redoable : undoable).add(change);
		change.fire();
	}
}
