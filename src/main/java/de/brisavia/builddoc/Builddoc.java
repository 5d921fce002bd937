package de.brisavia.builddoc;

import de.brisavia.utils.AgpCapriIniFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads GAMS reference files (written by GAMS with rf=) into the model's source files, their
 * includes and its symbols with their declarations, definitions, assignments and references.
 * With HTML output on, writes the HTML documentation of the files and symbols.
 * <p>
 * The reference file has three parts, each line split at blanks:
 * <ol>
 * <li>one line per reference:
 * {@code refNo symNo name TYPE refType globalLine localLine column nestLevel fileNo filePath},
 * TYPE e.g. SET, PARAM, VAR, EQU, MODEL; refType declared, defined, assigned, impl-asn, control,
 * ref, index; ended by a line whose first field is 0;</li>
 * <li>the symbol table: a line with the number of symbols, then per symbol
 * {@code symNo name typeCode dim nRecords domainSymNo[dim] explanatory text};</li>
 * <li>the file summary: a line with the number of files, then per file
 * {@code fileNo parentFileNo parentLine TYPE filePath}, TYPE INPUT (the start file), INCLUDE,
 * BATINCLUDE, LIBINCLUDE, SYSINCLUDE, IF EXIST, GDXIN, GDXOUT, ...</li>
 * </ol>
 * File paths are absolute as GAMS writes them; a relative path is taken relative to the folder of
 * the reference file, then to the root source dir.
 */
public class Builddoc {

	private AgpCapriIniFile agpCapriIniFile;
	private boolean htmlOutput = true;
	private boolean useGdx = true;
	private String[] filesFromIncludeTree = new String[0];
	private String rootSourceDir;
	private String outputDir;

	private Vector<GamsSourceFile> parents = new Vector<GamsSourceFile>();
	private HashMap<String, GamsObject> ids = new HashMap<String, GamsObject>();
	private Map<String, GamsSourceFile> files = new LinkedHashMap<String, GamsSourceFile>();
	private List<String> messages = new ArrayList<String>();
	private Map<GamsSourceFile, String> htmlNames = new HashMap<GamsSourceFile, String>();

	/**
	 * @param agpCapriIniFile the ini; its key builddoc.docDir (if set) is the folder the HTML
	 *        documentation is written to
	 */
	public Builddoc(AgpCapriIniFile agpCapriIniFile) {
		this.agpCapriIniFile = agpCapriIniFile;
		if (agpCapriIniFile != null) {
			outputDir = agpCapriIniFile.getProperty("builddoc.docDir");
		}
	}

	/** With HTML output on, generateDocFromReferenceFiles writes the HTML pages. */
	public void setHtmlOutput(boolean htmlOutput) {
		this.htmlOutput = htmlOutput;
	}

	/** With GDX use on, the HTML pages list the GDX files a source file reads and writes. */
	public void setUseGdx(boolean useGdx) {
		this.useGdx = useGdx;
	}

	/**
	 * Restricts the HTML file pages to these files (as chosen in an include tree view); an empty
	 * array documents all files.
	 */
	public void setFilesIncludesFromIncludeTreeView(String[] files) {
		this.filesFromIncludeTree = (files == null) ? new String[0] : files;
	}

	/** The model's source folder: relative file names are resolved against it. */
	public void setRootSourceDir(String rootSourceDir) {
		this.rootSourceDir = rootSourceDir;
	}

	/** The folder the HTML documentation is written to (default: "html" beside the first .ref). */
	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public String getOutputDir() {
		return outputDir;
	}

	/** The start files of the models read, one per reference file. */
	public Vector<GamsSourceFile> getParents() {
		return parents;
	}

	/** The symbols, keyed by their lower-case names. */
	public HashMap<String, GamsObject> getIds() {
		return ids;
	}

	/** The source files, keyed by their paths as given in the include lines. */
	public Map<String, GamsSourceFile> getFiles() {
		return files;
	}

	/** The progress and warning messages of the last run. */
	public List<String> getMessages() {
		return messages;
	}

	private void message(String s) {
		messages.add(s);
		System.out.println(s);
	}

	/**
	 * Reads the reference files and, with HTML output on, writes the documentation.
	 *
	 * @param refFiles the reference files written by GAMS with rf=
	 * @throws Exception if a reference file is missing or has no references
	 */
	public void generateDocFromReferenceFiles(String[] refFiles) throws Exception {
		for (String refFile : refFiles) {
			readReferenceFile(new File(refFile));
		}
		if (htmlOutput) {
			if (outputDir == null || outputDir.trim().isEmpty()) {
				outputDir = new File(new File(refFiles[0]).getAbsoluteFile().getParentFile(), "html").getPath();
			}
			writeHtml(new File(outputDir));
		}
	}

	private static final Pattern BLANKS = Pattern.compile("\\s+");

	private void readReferenceFile(File refFile) throws Exception {
		if (!refFile.isFile()) {
			throw new IOException("Reference file " + refFile + " not found");
		}
		message("Reading reference file " + refFile);
		File refDir = refFile.getAbsoluteFile().getParentFile();

		// references are kept until the file numbers are known from the file summary
		List<String[]> references = new ArrayList<String[]>();
		Map<String, String> refFileNames = new HashMap<String, String>();
		Map<String, String> symbolTexts = new HashMap<String, String>();
		List<String[]> fileSummary = new ArrayList<String[]>();

		BufferedReader br = new BufferedReader(new FileReader(refFile));
		try {
			String line;
			int part = 0;
			int toRead = -1;
			while ((line = br.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				if (part == 0) {
					String[] f = BLANKS.split(trimmed, 11);
					if (f[0].equals("0")) {
						part = 1;
						continue;
					}
					if (f.length < 11) {
						message("Skipped reference line: " + line);
						continue;
					}
					references.add(f);
					refFileNames.put(f[9], f[10].trim());
				}
				else if (toRead == -1) {
					// the count line that opens the symbol table or the file summary
					toRead = Integer.parseInt(BLANKS.split(trimmed)[0]);
					if (toRead == 0) {
						part++;
						toRead = -1;
					}
				}
				else {
					if (part == 1) {
						String[] f = BLANKS.split(trimmed, 5);
						if (f.length == 5) {
							int dim = Integer.parseInt(f[3]);
							String[] rest = BLANKS.split(f[4], dim + 2);
							symbolTexts.put(f[1].toLowerCase(), rest.length == dim + 2 ? rest[dim + 1].trim() : "");
						}
					}
					else if (part == 2) {
						String[] f = BLANKS.split(trimmed, 4);
						if (f.length == 4) {
							String type;
							String path;
							String[] g = BLANKS.split(f[3], 3);
							if (g[0].equals("IF") && g.length == 3) {
								type = g[0] + " " + g[1];
								path = g[2];
							}
							else {
								type = g[0];
								path = BLANKS.split(f[3], 2).length == 2 ? BLANKS.split(f[3], 2)[1] : "";
							}
							fileSummary.add(new String[] { f[0], f[1], f[2], type, path.trim() });
						}
					}
					toRead--;
					if (toRead == 0) {
						part++;
						toRead = -1;
					}
				}
			}
		} finally {
			br.close();
		}
		if (references.isEmpty()) {
			throw new Exception("No references found in " + refFile);
		}

		// the files: from the file summary, else from the references
		Map<String, GamsSourceFile> byNumber = new HashMap<String, GamsSourceFile>();
		GamsSourceFile start = null;
		for (String[] f : fileSummary) {
			String type = f[3].toUpperCase();
			if (type.equals("INPUT") || type.endsWith("INCLUDE")) {
				GamsSourceFile sf = getSourceFile(f[4], refDir);
				byNumber.put(f[0], sf);
				if (type.equals("INPUT") && start == null) {
					start = sf;
				}
			}
		}
		for (String[] f : fileSummary) {
			GamsSourceFile parent = byNumber.get(f[1]);
			if (parent == null) {
				continue;
			}
			String type = f[3].toUpperCase();
			String include = null;
			if (type.endsWith("INCLUDE")) {
				GamsSourceFile child = byNumber.get(f[0]);
				include = child.getFileName();
			}
			else if (type.startsWith("IF ")) {
				include = resolve(f[4], refDir).getPath() + " " + f[3];
			}
			else if (type.equals("GDXIN")) {
				include = resolve(f[4], refDir).getPath() + " GDX IN";
			}
			else if (type.equals("GDXOUT")) {
				include = resolve(f[4], refDir).getPath() + " GDX OUT";
			}
			if (include != null && !parent.getIncludes().contains(include)) {
				parent.getIncludes().add(include);
			}
		}
		for (Map.Entry<String, String> e : refFileNames.entrySet()) {
			if (!byNumber.containsKey(e.getKey())) {
				byNumber.put(e.getKey(), getSourceFile(e.getValue(), refDir));
			}
		}
		if (start == null) {
			// without a file summary the file with the lowest number is taken as start file
			String first = null;
			for (String no : byNumber.keySet()) {
				if (first == null || Integer.parseInt(no) < Integer.parseInt(first)) {
					first = no;
				}
			}
			start = byNumber.get(first);
		}
		parents.add(start);

		// the symbols and their references
		for (String[] f : references) {
			String name = f[2];
			GamsObject o = ids.get(name.toLowerCase());
			if (o == null) {
				o = new GamsObject(name);
				o.setType(f[3]);
				String text = symbolTexts.get(name.toLowerCase());
				if (text != null) {
					o.setText(text);
				}
				ids.put(name.toLowerCase(), o);
			}
			GamsSourceFile sf = byNumber.get(f[9]);
			int line;
			try {
				line = Integer.parseInt(f[6]);
			} catch (NumberFormatException e) {
				message("Skipped reference line with line number " + f[6]);
				continue;
			}
			o.addReference(kindOf(f[4]), sf, line);
		}
		message("Read " + references.size() + " references of " + ids.size() + " symbols in " + files.size() + " files");
	}

	private static int kindOf(String refType) {
		String t = refType.toLowerCase();
		if (t.startsWith("declared")) {
			return GamsObject.DECLARE;
		}
		if (t.startsWith("defined")) {
			return GamsObject.DEFINE;
		}
		if (t.startsWith("assigned") || t.startsWith("impl-asn")) {
			return GamsObject.ASSIGN;
		}
		return GamsObject.REF;
	}

	private File resolve(String name, File refDir) {
		File f = new File(name);
		if (!f.isAbsolute()) {
			File candidate = new File(refDir, name);
			if (!candidate.exists() && rootSourceDir != null) {
				File other = new File(rootSourceDir, name);
				if (other.exists()) {
					candidate = other;
				}
			}
			f = candidate;
		}
		try {
			return f.getCanonicalFile();
		} catch (IOException e) {
			return f.getAbsoluteFile();
		}
	}

	private GamsSourceFile getSourceFile(String name, File refDir) {
		File f = resolve(name, refDir);
		GamsSourceFile sf = files.get(f.getPath());
		if (sf == null) {
			sf = new GamsSourceFile(f);
			files.put(f.getPath(), sf);
		}
		return sf;
	}

	// ------------------------------------------------------------------ HTML output

	private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/** Escapes &lt;, &gt;, &amp; and quotes for HTML text. */
	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
				case '<':
					b.append("&lt;");
					break;
				case '>':
					b.append("&gt;");
					break;
				case '&':
					b.append("&amp;");
					break;
				case '"':
					b.append("&quot;");
					break;
				default:
					b.append(c);
			}
		}
		return b.toString();
	}

	private String shortName(GamsSourceFile sf) {
		return relative(sf.getFileName());
	}

	/**
	 * The path relative to the root source dir (or else to the folder of the first start file),
	 * or the file name when it lies elsewhere.
	 */
	private String relative(String path) {
		String root = null;
		try {
			if (rootSourceDir != null) {
				root = new File(rootSourceDir).getCanonicalPath();
			}
			else if (!parents.isEmpty()) {
				root = parents.get(0).getFile().getParent();
			}
		} catch (IOException e) {
			root = null;
		}
		if (root != null && path.startsWith(root + File.separator)) {
			return path.substring(root.length() + 1);
		}
		return new File(path).getName();
	}

	private boolean isDocumented(GamsSourceFile sf) {
		if (filesFromIncludeTree.length == 0) {
			return true;
		}
		for (String s : filesFromIncludeTree) {
			if (s != null && (sf.getFileName().equalsIgnoreCase(s) || sf.getFile().getName().equalsIgnoreCase(s))) {
				return true;
			}
		}
		return false;
	}

	private String fileLink(GamsSourceFile sf, Integer line) {
		String page = htmlNames.get(sf);
		String label = escape(shortName(sf)) + (line == null ? "" : " " + line);
		if (page == null) {
			return label;
		}
		return "<a href=\"" + page + (line == null ? "" : "#L" + line) + "\">" + label + "</a>";
	}

	private static PrintWriter openPage(File f, String title) throws IOException {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
		pw.println("<!DOCTYPE html>");
		pw.println("<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title>");
		pw.println("<style>body{font-family:sans-serif} pre{margin:0} .ln{color:#888} .cm{color:green}"
				+ " table{border-collapse:collapse} td,th{border:1px solid #ccc;padding:2px 6px;vertical-align:top}</style>");
		pw.println("</head><body>");
		pw.println("<p><a href=\"index.html\">Files</a> | <a href=\"symbols.html\">Symbols</a></p>");
		return pw;
	}

	private static void closePage(PrintWriter pw) {
		pw.println("</body></html>");
		pw.close();
	}

	private void writeHtml(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create the documentation folder " + dir);
		}
		message("Writing HTML documentation to " + dir.getAbsolutePath());
		int iFile = 0;
		for (GamsSourceFile sf : files.values()) {
			if (isDocumented(sf)) {
				iFile++;
				htmlNames.put(sf, "file" + iFile + "_" + sf.getFile().getName().replaceAll("[^A-Za-z0-9_.-]", "_") + ".html");
			}
		}
		writeIndex(new File(dir, "index.html"));
		writeSymbols(new File(dir, "symbols.html"));
		for (GamsSourceFile sf : files.values()) {
			if (htmlNames.containsKey(sf)) {
				writeFilePage(sf, new File(dir, htmlNames.get(sf)));
			}
		}
		message("Wrote " + (htmlNames.size() + 2) + " HTML pages");
	}

	private void writeIndex(File f) throws IOException {
		PrintWriter pw = openPage(f, "GAMS code documentation");
		pw.println("<h1>GAMS code documentation</h1>");
		for (GamsSourceFile start : parents) {
			pw.println("<h2>Model started with " + escape(shortName(start)) + "</h2>");
			pw.println("<ul>");
			writeIncludeTree(pw, start, new HashSet<GamsSourceFile>());
			pw.println("</ul>");
		}
		pw.println("<h2>All files</h2><table><tr><th>File</th><th>Header</th></tr>");
		for (GamsSourceFile sf : files.values()) {
			pw.print("<tr><td>" + fileLink(sf, null) + "</td><td>");
			for (Taglet t : sf.getHeaderDoclet()) {
				pw.print("<b>" + escape(t.getTag()) + "</b>: " + escape(t.getContent()) + "<br>");
			}
			pw.println("</td></tr>");
		}
		pw.println("</table>");
		closePage(pw);
	}

	private void writeIncludeTree(PrintWriter pw, GamsSourceFile sf, Set<GamsSourceFile> seen) {
		pw.println("<li>" + fileLink(sf, null));
		if (!seen.add(sf)) {
			pw.println("</li>");
			return;
		}
		List<String> incs = sf.getIncludes();
		if (!incs.isEmpty()) {
			pw.println("<ul>");
			for (String inc : incs) {
				GamsSourceFile child = files.get(inc);
				if (child != null) {
					writeIncludeTree(pw, child, seen);
				}
				else if (useGdx || !inc.contains(" GDX ")) {
					pw.println("<li>" + escape(relative(inc)) + "</li>");
				}
			}
			pw.println("</ul>");
		}
		pw.println("</li>");
	}

	private static final String[] KIND_NAMES = { "Declarations", "Definitions", "Assignments", "References" };

	private void writeSymbols(File f) throws IOException {
		PrintWriter pw = openPage(f, "GAMS symbols");
		pw.println("<h1>Symbols</h1>");
		TreeMap<String, GamsObject> sorted = new TreeMap<String, GamsObject>(ids);
		pw.println("<table><tr><th>Symbol</th><th>Type</th><th>Text</th>");
		for (String k : KIND_NAMES) {
			pw.print("<th>" + k + "</th>");
		}
		pw.println("</tr>");
		for (Map.Entry<String, GamsObject> e : sorted.entrySet()) {
			GamsObject o = e.getValue();
			pw.print("<tr><td><a name=\"" + escape(e.getKey()) + "\"></a><b>" + escape(o.getName()) + "</b></td><td>"
					+ escape(o.getType()) + "</td><td>" + escape(o.getText()) + "</td>");
			for (int kind = GamsObject.DECLARE; kind <= GamsObject.REF; kind++) {
				pw.print("<td>");
				for (CodeReference ref : o.getReferences(kind)) {
					GamsSourceFile sf = (GamsSourceFile) ref.getGamsObject();
					for (Integer line : ref.getLines()) {
						pw.print(fileLink(sf, line) + "<br>");
					}
				}
				pw.print("</td>");
			}
			pw.println("</tr>");
		}
		pw.println("</table>");
		closePage(pw);
	}

	private void writeFilePage(GamsSourceFile sf, File f) throws IOException {
		PrintWriter pw = openPage(f, shortName(sf));
		pw.println("<h1>" + escape(shortName(sf)) + "</h1>");
		pw.println("<p>" + escape(sf.getFileName()) + "</p>");
		if (!sf.getHeaderDoclet().isEmpty()) {
			pw.println("<table>");
			for (Taglet t : sf.getHeaderDoclet()) {
				pw.println("<tr><th>" + escape(t.getTag()) + "</th><td>" + escape(t.getContent()).replace("\n", "<br>") + "</td></tr>");
			}
			pw.println("</table>");
		}
		if (!sf.getIncludes().isEmpty()) {
			pw.println("<h2>Includes</h2><ul>");
			for (String inc : sf.getIncludes()) {
				GamsSourceFile child = files.get(inc);
				if (child != null) {
					pw.println("<li>" + fileLink(child, null) + "</li>");
				}
				else if (useGdx || !inc.contains(" GDX ")) {
					pw.println("<li>" + escape(relative(inc)) + "</li>");
				}
			}
			pw.println("</ul>");
		}
		pw.println("<h2>Source</h2>");
		boolean blockComment = false;
		for (int i = 0; i < sf.getFileLines(); i++) {
			String line = sf.getFileLine(i);
			String low = line.toLowerCase();
			if (low.startsWith("$ontext")) {
				blockComment = true;
			}
			pw.print("<pre><a name=\"L" + (i + 1) + "\"></a><span class=\"ln\">" + String.format("%5d", i + 1) + "</span>  ");
			if (blockComment || line.startsWith("*")) {
				pw.print("<span class=\"cm\">" + escape(line) + "</span>");
			}
			else {
				pw.print(linkSymbols(line));
			}
			pw.println("</pre>");
			if (low.startsWith("$offtext")) {
				blockComment = false;
			}
		}
		closePage(pw);
	}

	private String linkSymbols(String line) {
		StringBuilder b = new StringBuilder();
		Matcher m = IDENT.matcher(line);
		int last = 0;
		while (m.find()) {
			b.append(escape(line.substring(last, m.start())));
			String tok = m.group();
			if (ids.containsKey(tok.toLowerCase())) {
				b.append("<a href=\"symbols.html#" + escape(tok.toLowerCase()) + "\">" + escape(tok) + "</a>");
			}
			else {
				b.append(escape(tok));
			}
			last = m.end();
		}
		b.append(escape(line.substring(last)));
		return b.toString();
	}
}
