/*
 * Stand-in for the flow-map library's UserOptions (edu.stanford.hci.flowmap.model), written from
 * its callers in de.brisavia.map; called members only: named boolean and number options. It is
 * not the library's code.
 */
package edu.stanford.hci.flowmap.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Named options of a flow map; unset booleans are false and unset numbers 0.
 */
public class UserOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, Boolean> booleans = new HashMap<String, Boolean>();
	private final HashMap<String, Double> doubles = new HashMap<String, Double>();

	public boolean getBoolean(String key) {
		Boolean b = booleans.get(key);
		return b != null && b;
	}

	public void putBoolean(String key, boolean value) {
		booleans.put(key, value);
	}

	public double getDouble(String key) {
		Double d = doubles.get(key);
		return d == null ? 0 : d;
	}

	public void putDouble(String key, double value) {
		doubles.put(key, value);
	}
}
