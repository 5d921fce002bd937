package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the items of the Help menu from the ini entries whose key starts with "helpMenuItem"
 * (see ParsedHelpMenuItem), in the order of their keys.
 */
public class HelpMenuItemParser {

	private final HashMap<String, ParsedHelpMenuItem> items = new HashMap<String, ParsedHelpMenuItem>();
	private final List<String> names = new ArrayList<String>();

	public HelpMenuItemParser(AgpCapriIniFile iniFile) {
		List<String> keys = new ArrayList<String>();
		for (String key : iniFile.stringPropertyNames())
			if (key.toLowerCase().startsWith("helpmenuitem"))
				keys.add(key);
		Collections.sort(keys);
		for (String key : keys) {
			ParsedHelpMenuItem item = new ParsedHelpMenuItem(iniFile.getProperty(key));
			if (item.getName() != null && !items.containsKey(item.getName())) {
				items.put(item.getName(), item);
				names.add(item.getName());
			}
		}
	}

	/**
	 * @return the names of the items, in key order
	 */
	public Iterable<String> getMyHelpMenuItems() {
		return names;
	}

	public ParsedHelpMenuItem getHelpMenuItem(String name) {
		return items.get(name);
	}
}
