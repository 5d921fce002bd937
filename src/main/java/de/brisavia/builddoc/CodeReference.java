package de.brisavia.builddoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of one file in which a symbol is declared, defined, assigned or referenced. The
 * GamsObject of a reference is the file (a GamsSourceFile).
 */
public class CodeReference {

	private GamsObject gamsObject;
	private List<Integer> lines = new ArrayList<Integer>();

	public CodeReference(GamsObject gamsObject) {
		this.gamsObject = gamsObject;
	}

	/**
	 * The line numbers (1-based, local to the file), ascending.
	 */
	public List<Integer> getLines() {
		return lines;
	}

	public GamsObject getGamsObject() {
		return gamsObject;
	}

	void addLine(int line) {
		if (lines.contains(line)) {
			return;
		}
		int pos = 0;
		while (pos < lines.size() && lines.get(pos) < line) {
			pos++;
		}
		lines.add(pos, line);
	}
}
