package common;

/**
 * The program's settings, with integer access.
 */
@SuppressWarnings("serial")
public class Properties extends java.util.Properties {

	/**
	 * @return the value parsed as an int
	 * @throws NumberFormatException when the key is missing or its value is no number
	 */
	public int getInt(String key) {
		return Integer.parseInt(getProperty(key));
	}
}
