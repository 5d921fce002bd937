package de.brisavia.xmlTables;

import java.util.HashMap;
import java.util.Vector;

/**
 * One item of an XML table definition: an element of a dimension list (region, product, ...), a
 * selection group or a row/column of a table. Its attributes and simple child elements are kept
 * as key/value pairs; keys are case-insensitive, so "Key" and "key" are the same. The attributes
 * "sel" and "disAgg" are comma-separated lists (repeated child elements add to them).
 */
public class AgpXMLItem {

	private HashMap<String, String> values = new HashMap<String, String>();

	private Vector<String> sel = new Vector<String>();
	private Vector<String> disAgg = new Vector<String>();

	/**
	 * Stores a value under the key; "sel" and "disAgg" are split at commas and appended to their
	 * lists, repeated simple keys are joined with a comma.
	 * 
	 * @param key
	 *            attribute or child element name
	 * @param value
	 *            its text
	 */
	public void put(String key, String value) {
		if (key == null || value == null)
			return;
		String k = key.toLowerCase();
		value = value.trim();
		if (k.equals("sel") || k.equals("disagg")) {
			Vector<String> list = k.equals("sel") ? sel : disAgg;
			for (String s : value.split(",")) {
				if (!s.trim().isEmpty())
					list.add(s.trim());
			}
		}
		String old = values.get(k);
		if (old != null && !old.isEmpty() && (k.equals("sel") || k.equals("disagg")))
			values.put(k, old + "," + value);
		else
			values.put(k, value);
	}

	/**
	 * @param key
	 *            attribute name (case-insensitive)
	 * @return the value, null if the item does not have it
	 */
	public String get(String key) {
		if (key == null)
			return null;
		return values.get(key.toLowerCase());
	}

	/**
	 * @param key
	 *            attribute name (case-insensitive)
	 * @return the value, "" if the item does not have it
	 */
	public String getBlank(String key) {
		String s = get(key);
		return s == null ? "" : s;
	}

	/**
	 * @return the attribute "name", null if there is none
	 */
	public String getName() {
		return get("name");
	}

	/**
	 * The name in a language: the attribute "name_&lt;language&gt;" (e.g. name_de), else "name",
	 * else the key.
	 * 
	 * @param language
	 *            language code, may be null
	 * @return never null
	 */
	public String getName(String language) {
		String s = null;
		if (language != null && !language.isEmpty())
			s = get("name_" + language);
		if (s == null || s.isEmpty())
			s = get("name");
		if (s == null || s.isEmpty())
			s = getBlank("key");
		return s;
	}

	/**
	 * @return the selection groups the item belongs to (attribute "sel")
	 */
	public Vector<String> getSel() {
		return sel;
	}

	/**
	 * @return the keys the item disaggregates into (attribute "disAgg")
	 */
	public Vector<String> getDisAgg() {
		return disAgg;
	}

	/**
	 * @return the attribute "style" as an int, 0 if missing or not a number
	 */
	public int getStyle() {
		try {
			return Integer.parseInt(getBlank("style").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @param s
	 *            a selection group key
	 * @return true if the item's selection groups hold s (ignoring case)
	 */
	public boolean selContains(String s) {
		if (s == null)
			return false;
		s = s.trim();
		for (String cur : sel) {
			if (cur.equalsIgnoreCase(s))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return getBlank("key");
	}
}
