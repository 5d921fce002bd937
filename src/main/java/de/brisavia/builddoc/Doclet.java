package de.brisavia.builddoc;

import java.util.List;
import java.util.Vector;

/**
 * The documentation header of a GAMS file: the taglets found in its leading comment box,
 *
 * <pre>
 * **************************************************************************
 * *
 * *  author              : John Doe
 * *  purpose             : Trade policy scenario,
 * *                        second line of the purpose
 * *
 * **************************************************************************
 * </pre>
 *
 * A comment line holding "tag : content" (or "@tag content") starts a taglet; a following comment
 * line without a tag continues the content of the previous taglet.
 */
public class Doclet extends Vector<Taglet> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the taglet with the given tag (compared case-insensitively, a leading "@" on
	 * either side is ignored), or null when the header has none.
	 */
	public Taglet getTaglet(String tag) {
		if (tag == null) {
			return null;
		}
		String search = stripAt(tag.trim()).toLowerCase();
		for (Taglet taglet : this) {
			if (stripAt(taglet.getTag().trim()).toLowerCase().equals(search)) {
				return taglet;
			}
		}
		return null;
	}

	private static String stripAt(String tag) {
		return tag.startsWith("@") ? tag.substring(1) : tag;
	}

	/**
	 * Reads the header taglets from the first lines of a GAMS file. The header is the block of
	 * comment lines ("*" in the first column) at the top of the file; when it starts with a line
	 * of stars, it ends with the next line of stars.
	 */
	static Doclet parseHeader(List<String> lines) {
		Doclet doclet = new Doclet();
		Taglet last = null;
		boolean inBox = false;
		for (int iLine = 0; iLine < lines.size(); iLine++) {
			String line = lines.get(iLine);
			if (!line.startsWith("*")) {
				// empty lines before the header are skipped, anything else ends it
				if (line.trim().isEmpty() && doclet.isEmpty() && !inBox) {
					continue;
				}
				break;
			}
			String text = line.substring(1);
			if (text.trim().matches("\\*{3,}")) {
				// a line of stars opens the box, the next one closes it
				if (inBox) {
					break;
				}
				inBox = true;
				continue;
			}
			String trimmed = text.trim();
			if (trimmed.isEmpty()) {
				last = null;
				continue;
			}
			int colon = trimmed.indexOf(':');
			if (trimmed.startsWith("@")) {
				int blank = trimmed.indexOf(' ');
				String tag = (blank == -1) ? trimmed : trimmed.substring(0, blank);
				String content = (blank == -1) ? "" : trimmed.substring(blank + 1).trim();
				if (content.startsWith(":")) {
					content = content.substring(1).trim();
				}
				last = new Taglet(tag, content);
				doclet.add(last);
			}
			else if (colon > 0 && colon <= 40 && !trimmed.substring(0, colon).trim().contains("  ")) {
				last = new Taglet(trimmed.substring(0, colon).trim(), trimmed.substring(colon + 1).trim());
				doclet.add(last);
			}
			else if (last != null) {
				last.setContent(last.getContent() + "\n" + trimmed);
			}
		}
		return doclet;
	}
}
