/*
 * Stand-in for the flow-map library's QueryRow (edu.stanford.hci.flowmap.db), written from its
 * callers in de.brisavia.map; called members only. It holds the values of one row by column name;
 * values of columns its schema does not register are not kept. It is not the library's code.
 */
package edu.stanford.hci.flowmap.db;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One row of a query record: a source or a destination with its position and values.
 */
public class QueryRow implements Serializable {
	private static final long serialVersionUID = 1L;

	private final RowSchema schema;
	private final int id;
	private final HashMap<String, Object> info = new HashMap<String, Object>();

	public QueryRow(RowSchema schema, int id) {
		this.schema = schema;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Sets a text column; columns the schema does not register are ignored
	 */
	public void setInfo(String column, String value) {
		if (schema.hasColumn(column)) {
			info.put(column, value);
		}
	}

	/**
	 * Sets a number column (null clears it); columns the schema does not register are ignored
	 */
	public void setInfo(String column, Double value) {
		if (schema.hasColumn(column)) {
			info.put(column, value);
		}
	}

	public void setInfo(String column, double value) {
		setInfo(column, Double.valueOf(value));
	}

	/**
	 * The number in a column, NaN when it holds none
	 */
	public double getDouble(String column) {
		Object o = info.get(column);
		return (o instanceof Double) ? (Double) o : Double.NaN;
	}

	public String getString(String column) {
		Object o = info.get(column);
		return o == null ? null : o.toString();
	}

	public String getName() {
		return getString(schema.getDefaultNameId());
	}

	public double getX() {
		return getDouble(schema.getDefaultX());
	}

	public double getY() {
		return getDouble(schema.getDefaultY());
	}

	public double getValue() {
		return getDouble(schema.getDefaultValueId());
	}

	public double getMaxValue() {
		return getDouble(schema.getDefaultMaxValueId());
	}

	/** the second value, NaN when none was set */
	public double getSncdValue() {
		return getDouble(schema.getScndValueId());
	}
}
