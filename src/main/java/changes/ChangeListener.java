package changes;

/**
 * Listens to the changes of a {@link Changable}.
 */
public interface ChangeListener {

	/**
	 * Called after a change was committed, undone or redone; the ROM already holds its result.
	 * 
	 * @param change the change; {@code change.getData(object)} tells which part of an object changed
	 */
	void changeOccurred(Change change);
}
