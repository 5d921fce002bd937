package de.brisavia.builddoc;

import java.util.ArrayList;
import java.util.List;

/**
 * A GAMS symbol (set, parameter, variable, equation, model, ...) as found in a GAMS reference
 * file, with the places where it is declared, defined, assigned and referenced: one
 * CodeReference per file and kind.
 */
public class GamsObject {

	/** The kinds of references, in the order Builddoc reports them. */
	static final int DECLARE = 0, DEFINE = 1, ASSIGN = 2, REF = 3;

	private String name;
	private String type = "";
	private String text = "";
	private List<CodeReference> fileDeclares = new ArrayList<CodeReference>();
	private List<CodeReference> fileDefines = new ArrayList<CodeReference>();
	private List<CodeReference> fileAssigns = new ArrayList<CodeReference>();
	private List<CodeReference> fileRefs = new ArrayList<CodeReference>();

	public GamsObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The symbol type as written in the reference file (SET, PARAM, VAR, EQU, ...). */
	public String getType() {
		return type;
	}

	void setType(String type) {
		this.type = type;
	}

	/** The explanatory text of the symbol. */
	public String getText() {
		return text;
	}

	void setText(String text) {
		this.text = text;
	}

	public List<CodeReference> getFileDeclares() {
		return fileDeclares;
	}

	public List<CodeReference> getFileDefines() {
		return fileDefines;
	}

	public List<CodeReference> getFileAssigns() {
		return fileAssigns;
	}

	public List<CodeReference> getFileRefs() {
		return fileRefs;
	}

	List<CodeReference> getReferences(int kind) {
		switch (kind) {
			case DECLARE:
				return fileDeclares;
			case DEFINE:
				return fileDefines;
			case ASSIGN:
				return fileAssigns;
			default:
				return fileRefs;
		}
	}

	/**
	 * Records that the symbol occurs in the file at the line, as a reference of the kind.
	 */
	void addReference(int kind, GamsSourceFile file, int line) {
		List<CodeReference> refs = getReferences(kind);
		for (CodeReference ref : refs) {
			if (ref.getGamsObject() == file) {
				ref.addLine(line);
				return;
			}
		}
		CodeReference ref = new CodeReference(file);
		ref.addLine(line);
		refs.add(ref);
	}

	@Override
	public String toString() {
		return name;
	}
}
