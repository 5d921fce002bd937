/*
 * Keeps an object's settings as strings in a map that can only be read or written through keys
 * that have been registered, comparing keys without regard to case by lowercasing them. Defaults
 * register keys and may also seed values, and the typed getters and setters convert to and from
 * the stored strings. Every access to an unregistered key throws IllegalArgumentException naming
 * className, which subclasses can set.
 */
package de.brisavia.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class AgpPropertyHandler {
	protected HashMap<String, String> properties = new HashMap<String, String>();
	protected HashSet<String> allowedKeys = new HashSet<String>();
	/**
	 * Appears only in the exception messages.
	 */
	protected String className = "";

	/**
	 * Set default props for the object together with other allowed keys
	 * 
	 * @param defaults
	 *            HashMap<String, String>
	 */
	protected void setDefaultProps(HashMap<String, String> defaults) {
		addDefaultProps(defaults);
	}

	/**
	 * Add default props for the object together with other allowed keys
	 * 
	 * @param defaults
	 *            HashMap<String, String>
	 */
	protected void addDefaultProps(HashMap<String, String> defaults) {
		for (String key : defaults.keySet()) {
			// A default written as the literal string "null" registers its key without storing a
			// value.
			if (!defaults.get(key).equals("null")) {
				properties.put(key.toLowerCase(), defaults.get(key));
			}
		}
		for (String key : defaults.keySet()) {
			allowedKeys.add(key.toLowerCase());
		}
	}

	/**
	 * Add allowed keys
	 * 
	 * @param defaults
	 *            HashMap<String, String>
	 */
	protected void addDefaultKeys(HashMap<String, String> defaults) {
		for (String key : defaults.keySet()) {
			allowedKeys.add(key.toLowerCase());
		}
	}

	/**
	 * Add allowed key
	 * 
	 * @param newDefault
	 *            String
	 */
	public void addDefaultKey(String newDefault) {
		allowedKeys.add(newDefault.toLowerCase());
	}

	/**
	 * Returns the live registration set, so callers that change it change which keys are accepted.
	 */
	public Collection<String> getKeys() {
		if (allowedKeys != null) {
			return allowedKeys;
		} else {
			return new Vector<String>();
		}
	}

	/**
	 * Properties are only accessible with their key defined in allowedKeys
	 * 
	 * @param key
	 *            String
	 * @return String
	 */
	public String get(String key) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		return properties.get(key.toLowerCase());
	}

	public int getInt(String key) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		// A registered key without a value passes null to the parser, which throws.
		return Integer.parseInt(properties.get(key.toLowerCase()));
	}

	public float getFloat(String key) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		return Float.parseFloat(properties.get(key.toLowerCase()));
	}

	public double getDouble(String key) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		return Double.parseDouble(properties.get(key.toLowerCase()));
	}

	public boolean getBoolean(String key) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		// A missing value gives false. "yes", "on" and "1" count as true, as does "true" in any
		// case; every other value gives false.
		String val = get(key.toLowerCase());
		if (val == null) {
			return false;
		} else {
			val = val.toLowerCase();
			if (val.equals("yes") || val.equals("on") || val.equals("1")) {
				val = "true";
			}
			return Boolean.parseBoolean(val);
		}
	}

	public void remove(String key) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		properties.remove(key.toLowerCase());
	}

	public void put(String key, String val) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		// A null value is ignored, so any existing value stays; use remove to clear it.
		if (val == null) {
			return;
		}
		properties.put(key.toLowerCase(), val);
	}

	public void putInt(String key, int val) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		properties.put(key.toLowerCase(), new Integer(val).toString());
	}

	public void putBoolean(String key, boolean val) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		properties.put(key.toLowerCase(), new Boolean(val).toString());
	}

	public void putFloat(String key, float val) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		properties.put(key.toLowerCase(), new Float(val).toString());
	}

	public void putDouble(String key, double val) {
		if (!allowedKeys.contains(key.toLowerCase())) {
			throw new IllegalArgumentException("Key : '" + key + "'+is no registered property of " + className);
		}
		properties.put(key.toLowerCase(), new Double(val).toString());
	}

}
