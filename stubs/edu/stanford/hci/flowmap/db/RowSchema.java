/*
 * Stand-in for the flow-map library's RowSchema (edu.stanford.hci.flowmap.db), written from its
 * callers in de.brisavia.map; called members only. It holds the registered column names of the
 * query rows and names the default columns. It is not the library's code.
 */
package edu.stanford.hci.flowmap.db;

import edu.stanford.hci.flowmap.layout.PositionLayout;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The columns a QueryRow may hold, each registered by name with a flag (1 for the name column).
 */
public class RowSchema implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
	private PositionLayout positionLayout;

	/**
	 * Registers a column; isDefault 1 marks the column that names a row.
	 */
	public void addSchema(String name, int isDefault) {
		columns.put(name, isDefault);
	}

	/**
	 * True if the column was registered
	 */
	public boolean hasColumn(String name) {
		return columns.containsKey(name);
	}

	/**
	 * The name column: the column registered with flag 1, else "Name"
	 */
	public String getDefaultNameId() {
		for (String name : columns.keySet()) {
			if (columns.get(name) == 1) {
				return name;
			}
		}
		return "Name";
	}

	public String getDefaultValueId() {
		return "Value";
	}

	public String getDefaultMaxValueId() {
		return "MaxValue";
	}

	/** the column of a second value, e.g. a change drawn as the flow's colour */
	public String getScndValueId() {
		return "ScndValue";
	}

	public String getDefaultX() {
		return "X";
	}

	public String getDefaultY() {
		return "Y";
	}

	public void setPositionLayout(PositionLayout positionLayout) {
		this.positionLayout = positionLayout;
	}

	public PositionLayout getPositionLayout() {
		return positionLayout;
	}
}
