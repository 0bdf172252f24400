package changes;

/**
 * An object whose data lies in the ROM and can be changed in undoable transactions.
 */
public interface Changable {

	/**
	 * @return the name of a change of this object, for the user
	 */
	String getChangeName();

	/**
	 * Tells every listener of this object about a change (commit, undo or redo).
	 * 
	 * @param change the change that occurred
	 */
	void fireChangeOccurred(Change change);

	/**
	 * @param listener a listener to tell about changes of this object
	 */
	void addChangeListener(ChangeListener listener);

	/**
	 * @param listener a listener no longer told about changes
	 */
	void removeChangeListener(ChangeListener listener);
}
