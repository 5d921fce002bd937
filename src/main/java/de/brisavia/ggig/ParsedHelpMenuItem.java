package de.brisavia.ggig;

/**
 * An item of the Help menu, parsed from an ini entry
 * <code>helpMenuItem&lt;N&gt;=name=...;type=pdf|url|mail;value=...</code>: a PDF file to open, a
 * web page or a mail address.
 */
public class ParsedHelpMenuItem {

	private String name = null;
	private String type = "url";
	private String value = "";

	public ParsedHelpMenuItem(String rItem) {
		for (String tok : rItem.split(";")) {
			int index = tok.indexOf("=");
			if (index == -1)
				continue;
			String key = tok.substring(0, index).trim().toLowerCase();
			String val = tok.substring(index + 1).trim();
			if (key.equals("name"))
				name = val;
			else if (key.equals("type"))
				type = val.toLowerCase();
			else if (key.equals("value"))
				value = val;
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * @return "pdf", "mail" or "url" (anything else is opened as a URL)
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the file, address or URL
	 */
	public String getValue() {
		return value;
	}
}
