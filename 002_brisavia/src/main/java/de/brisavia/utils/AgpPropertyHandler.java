/*
 * Keeps string-valued settings under a fixed set of registered keys. Subclasses register keys
 * through the protected add methods, with or without default values, before any get or put. Every
 * public accessor lowercases the key and throws IllegalArgumentException for an unregistered one.
 * Typed getters parse the stored string and typed setters store the value's string form, so putInt
 * followed by getInt returns the same number.
 */
package de.brisavia.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public  class AgpPropertyHandler {
	/**
	 * Values by lowercased key; a key can be registered with no entry here, in which case get
	 * returns null.
	 */
	protected HashMap<String,String> properties;
	protected HashSet<String> allowedKeys;
	/**
	 * Used only in the exception messages.
	 */
	protected String className = "";
	
	public AgpPropertyHandler() {
		properties = new HashMap<String,String>();
		allowedKeys = new HashSet<String>();
	}

	protected void setDefaultProps(HashMap<String, String> defaults) {
		addDefaultProps( defaults);
	}

	/**
	 * Keys are registered exactly as given while every lookup lowercases, so a default matches
	 * only if its key is already lowercase, as AgpHashTableBuilder.build produces them. A value
	 * equal to the string "null" registers the key without storing a value, while a real null
	 * value makes equals throw NullPointerException.
	 */
	protected void addDefaultProps(HashMap<String, String> defaults) {
		for (String key: defaults.keySet()) {
			// consider explicit 'null' string
			if (!defaults.get(key).equals("null"))
			  properties.put(key,defaults.get(key));
		}
		allowedKeys.addAll(defaults.keySet());		
	}
	
	/**
	 * Registers the keys only; their values stay unset.
	 */
	protected void addDefaultKeys(HashMap<String, String> defaults) {
		allowedKeys.addAll(defaults.keySet());	
	}
	
	protected void addDefaultKey(String newDefault) {
	  newDefault = newDefault.toLowerCase();
		allowedKeys.add(newDefault);		
	}
	
	public Collection<String> getKeys() {
	  if (allowedKeys != null)
      return allowedKeys;
   return new Vector<String>();
  }
	
	public String get(String key) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
		return properties.get(key.toLowerCase());
	}
	
	public int getInt(String key) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
		// For an unset key parseInt receives null and throws NumberFormatException, as it does for
		// non-numeric text.
		return Integer.parseInt(properties.get(key.toLowerCase()));
	}
	
	public float getFloat(String key) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
		return Float.parseFloat(properties.get(key.toLowerCase()));
	}
	
	public double getDouble(String key) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
		return Double.parseDouble(properties.get(key.toLowerCase()));
	}
	
	public boolean getBoolean(String key) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
		String val = get(key.toLowerCase());
		// An unset key reads as false instead of failing.
		if (val == null) return false;
		val = val.toLowerCase();
		// Maps these synonyms to "true", because Boolean.parseBoolean accepts only "true" in any
		// case: "ON" gives true, while "no" or "2" gives false.
		if (val.equals("yes") || val.equals("on") || val.equals("1"))   val="true";
		return Boolean.parseBoolean(val);
	}
	
	public void put(String key, String val) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
	  // A null value leaves any earlier value in place.
	  if (val == null) return;
		properties.put(key.toLowerCase(), 		val);
	}
	
	public void putInt(String key, int val) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
		properties.put(key.toLowerCase(), 	new Integer(val).toString());
	}
	
	public void putBoolean(String key, boolean val) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
		properties.put(key.toLowerCase(), 	new Boolean(val).toString());
	}
	
	public void putFloat(String key, float val) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
		properties.put(key.toLowerCase(), 	new Float(val).toString());
	}
	
	public void putDouble(String key, double val) {
	  if (!allowedKeys.contains(key.toLowerCase()))
      throw new IllegalArgumentException("Key : '" 
          + key + "'+is no registered property of " + className);
		properties.put(key.toLowerCase(), 	new Double(val).toString());
	}

}
