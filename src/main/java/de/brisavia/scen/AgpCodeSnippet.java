package de.brisavia.scen;

import de.brisavia.builddoc.GamsSourceFile;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.DocumentEvent;

/**
 * A code snippet of the scenario editor: one GAMS file of a scenario category. While the user
 * edits it in the editor, the edits are kept in memory (edited, editedContent and the document
 * events that mark the changed ranges) until they are saved to disk or reset.
 */
public class AgpCodeSnippet {

	/** True when the snippet has changes kept in memory (editedContent). */
	public boolean edited = false;
	/** The edited text, used instead of the file when the scenario is stored. */
	public String editedContent;

	private String myCategory;
	private GamsSourceFile myFile;
	private Vector<DocumentEvent> events = new Vector<DocumentEvent>();

	/**
	 * @param category the category (tree node) the snippet belongs to
	 * @param file the GAMS file of the snippet
	 */
	public AgpCodeSnippet(String category, File file) {
		this.myCategory = category;
		this.myFile = new GamsSourceFile(file);
	}

	public GamsSourceFile getMyFile() {
		return myFile;
	}

	public String getMyCategory() {
		return myCategory;
	}

	/** Records an edit of the snippet's text. */
	public void addEvent(DocumentEvent e) {
		events.add(e);
	}

	/** The recorded edits, oldest first. */
	public Iterator<DocumentEvent> getEvents() {
		return events.iterator();
	}

	/** The tree label: the file name without ".gms", underscores shown as blanks. */
	@Override
	public String toString() {
		String name = myFile.getFile().getName();
		if (name.toLowerCase().endsWith(".gms")) {
			name = name.substring(0, name.length() - 4);
		}
		return name.replace('_', ' ');
	}
}
