/*
 * Stand-in for the flow-map library's PositionLayout (edu.stanford.hci.flowmap.layout), written
 * from its callers in de.brisavia.map; called members only. It records which row columns hold the
 * positions. It is not the library's code.
 */
package edu.stanford.hci.flowmap.layout;

import edu.stanford.hci.flowmap.db.RowSchema;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Tells where the nodes of a flow map lie.
 */
public abstract class PositionLayout implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final HashMap<Integer, String> columnMapping = new HashMap<Integer, String>();

	/**
	 * Maps the (1-based) layout column to a column of the schema
	 */
	public void setColumnMapping(int column, String name, RowSchema schema) {
		columnMapping.put(column, name);
	}

	public String getColumnMapping(int column) {
		return columnMapping.get(column);
	}

	/** true if source rows carry their own position */
	public abstract boolean doesSrcHavePosition();
}
