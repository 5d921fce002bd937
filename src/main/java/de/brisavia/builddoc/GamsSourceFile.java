package de.brisavia.builddoc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A GAMS source file: its lines, its header doclet and the files it includes (as found in the
 * reference file). Lines are read on first use.
 */
public class GamsSourceFile extends GamsObject {

	private File file;
	private List<String> includes = new ArrayList<String>();
	private List<String> lines;
	private Doclet headerDoclet;

	public GamsSourceFile(File file) {
		super(file.getPath());
		this.file = file;
	}

	/** The path of the file as given to the constructor. */
	public String getFileName() {
		return file.getPath();
	}

	public File getFile() {
		return file;
	}

	/**
	 * The include lines of the file: the included file's path, followed by " IF EXIST" for a
	 * conditional include and " GDX IN" / " GDX OUT" for GDX files read or written.
	 */
	public List<String> getIncludes() {
		return includes;
	}

	/** The taglets of the file's header comment box. */
	public Doclet getHeaderDoclet() {
		if (headerDoclet == null) {
			headerDoclet = Doclet.parseHeader(readLines());
		}
		return headerDoclet;
	}

	/** The number of lines of the file (0 if it cannot be read). */
	public int getFileLines() {
		return readLines().size();
	}

	/** The line with the 0-based index. */
	public String getFileLine(int iLine) {
		return readLines().get(iLine);
	}

	private List<String> readLines() {
		if (lines == null) {
			lines = new ArrayList<String>();
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					lines.add(line);
				}
				br.close();
			} catch (IOException e) {
				System.err.println("Cannot read GAMS source file " + file + ": " + e);
			}
		}
		return lines;
	}
}
