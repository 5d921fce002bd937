package de.brisavia.xmlTables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One table of an XML table definition file: its attributes (Name, Theme, subTheme, itemDim, the
 * selections "&lt;dim&gt;Sel" and headers "&lt;dim&gt;Text" of the other dimensions) and its
 * items, the rows or columns of the item dimension, each with key, name, Unit, longText,
 * aggreg, link, pdf, colorMode, node, edge, sel, disAgg and eval. The item dimension is one of
 * the table dimensions of AgpXMLTablesDef (0 region ... 9 dim9), mapped onto the cube by
 * AgpXMLTablesDef.getDim.
 */
public class AgpXMLTableDef {

	private AgpXMLItem attributes = new AgpXMLItem();

	private ArrayList<AgpXMLItem> items = new ArrayList<AgpXMLItem>();

	/**
	 * Item identifiers in the order of the file: the key, made unique by " (2)", " (3)" ... when
	 * several items share it (e.g. one key shown once as it is and once evaluated).
	 */
	private Vector<String> names = new Vector<String>();
	private Hashtable<String, Integer> nameIndex = new Hashtable<String, Integer>();

	private AgpXMLTablesDef owner;

	/**
	 * @param owner
	 *            the definition file the table belongs to (gives the default dimension names)
	 */
	public AgpXMLTableDef(AgpXMLTablesDef owner) {
		this.owner = owner;
	}

	/**
	 * Appends an item to the table.
	 * 
	 * @param item
	 *            the item, identified by its key
	 */
	public void addItem(AgpXMLItem item) {
		String name = item.getBlank("key");
		int n = 2;
		String unique = name;
		while (nameIndex.containsKey(unique)) {
			unique = name + " (" + n++ + ")";
		}
		nameIndex.put(unique, items.size());
		names.add(unique);
		items.add(item);
	}

	/**
	 * @param key
	 *            table attribute (case-insensitive)
	 * @return its value, "" if the table does not have it
	 */
	public String getBlank(String key) {
		return attributes.getBlank(key);
	}

	/**
	 * Sets a table attribute (AgpCheckXMLTables stores the language of the cube here).
	 */
	public void put(String key, String value) {
		attributes.put(key, value);
	}

	/**
	 * @param key
	 *            table attribute (case-insensitive)
	 * @return its value, null if the table does not have it
	 */
	public String get(String key) {
		return attributes.get(key);
	}

	/**
	 * @return the attribute of item iItem, "" if it does not have it
	 */
	public String getBlank(int iItem, String key) {
		return items.get(iItem).getBlank(key);
	}

	/**
	 * @return the attribute of item iItem, null if it does not have it
	 */
	public String get(int iItem, String key) {
		return items.get(iItem).get(key);
	}

	/**
	 * @return the colour mode (colour ramp of the map) of item iItem, -1 if none is given
	 */
	public int getColorMode(int iItem) {
		try {
			return Integer.parseInt(getBlank(iItem, "colorMode").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @param dim
	 *            table dimension 0..9
	 * @return the selection for that dimension (attribute "&lt;dim&gt;Sel", e.g. regionSel): ""
	 *         (items with sel "ALL", or the whole cube if no items are defined), a comma-separated
	 *         list of selection groups, FROMDATACUBE or a pattern ending in _REGEX
	 */
	public String getDimSel(int dim) {
		return getBlank(AgpXMLTablesDef.DIMNAMES[dim] + "Sel").trim();
	}

	/**
	 * @param dim
	 *            table dimension 0..9
	 * @return the header of that dimension: attribute "&lt;dim&gt;Text" (e.g. productText), else
	 *         the dimension name of the definition file
	 */
	public String getDimText(int dim) {
		String s = get(AgpXMLTablesDef.DIMNAMES[dim] + "Text");
		if (s != null)
			return s;
		if (owner != null)
			return owner.getDimName(dim);
		return AgpXMLTablesDef.DIMNAMES[dim];
	}

	/**
	 * @return the keys item iItem disaggregates into
	 */
	public Vector<String> getDisAgg(int iItem) {
		return items.get(iItem).getDisAgg();
	}

	/**
	 * @return the selection groups of item iItem
	 */
	public Vector<String> getSel(int iItem) {
		return items.get(iItem).getSel();
	}

	/**
	 * @return the expression of item iItem (evaluated by AgpEvalExpression), null if it has none
	 */
	public String getEval(int iItem) {
		String s = get(iItem, "eval");
		if (s == null || s.trim().isEmpty())
			return null;
		return s.trim();
	}

	/**
	 * @param name
	 *            an item identifier from getNames()
	 * @return the item's position, -1 if unknown
	 */
	public int getIndex(String name) {
		Integer i = nameIndex.get(name);
		return i == null ? -1 : i;
	}

	/**
	 * @return the table dimension (0 region ... 9 dim9) the items belong to: attribute itemDim,
	 *         a number or a dimension name; product (2) if not given, -1 if not readable
	 */
	public int getItemDim() {
		String s = getBlank("itemDim").trim();
		if (s.isEmpty())
			return 2;
		for (int i = 0; i < AgpXMLTablesDef.DIMNAMES.length; i++) {
			if (AgpXMLTablesDef.DIMNAMES[i].equalsIgnoreCase(s))
				return i;
		}
		if (s.equalsIgnoreCase("scenario"))
			return 4;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return the item identifiers in the order of the file
	 */
	public Vector<String> getNames() {
		return names;
	}

	/**
	 * @return the item identifiers sorted alphabetically (ignoring case)
	 */
	public Vector<String> getSortedNames() {
		Vector<String> sorted = new Vector<String>(names);
		Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		return sorted;
	}

	/**
	 * @return the number of items
	 */
	public int getnItems() {
		return items.size();
	}

	@Override
	public String toString() {
		return getBlank("Name");
	}
}
