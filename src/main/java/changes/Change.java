package changes;

import java.util.LinkedHashMap;
import java.util.Map;

import rom.RomManager;

/**
 * One undo step: the objects registered with their data, and the ROM bytes it changed.
 */
public class Change {

	private final Map<Changable, Integer> objects;

	private final int[] addresses;

	private final int[] oldValues;

	private final int[] newValues;

	/**
	 * @param objects the registered objects with the data last registered for each
	 * @param addresses the ROM offsets changed
	 * @param oldValues the bytes before the change, one per address
	 * @param newValues the bytes after the change, one per address
	 */
	public Change(Map<Changable, Integer> objects, int[] addresses, int[] oldValues, int[] newValues) {
		this.objects = new LinkedHashMap<Changable, Integer>(objects);
		this.addresses = addresses;
		this.oldValues = oldValues;
		this.newValues = newValues;
	}

	/**
	 * @param object an object
	 * @return the data registered for the object (the last one), or -1 when it is not part of this change
	 */
	public int getData(Object object) {
		Integer data = objects.get(object);
		return data == null ? -1 : data;
	}

	/**
	 * @return {@code true} if the object was registered in this change
	 */
	boolean involves(Object object) {
		return objects.containsKey(object);
	}

	/**
	 * Writes the old bytes (undo) or the new ones (redo) into the ROM.
	 */
	void write(boolean undo) {
		int[] values = undo ? oldValues : newValues;
		for (int i = 0; i < addresses.length; i++) {
			RomManager.getInstance().writeByte(addresses[i], values[i]);
		}
	}

	/**
	 * Calls {@code fireChangeOccurred(this)} on each registered object.
	 */
	public void fire() {
		for (Changable object : objects.keySet()) {
			object.fireChangeOccurred(this);
		}
	}
}
