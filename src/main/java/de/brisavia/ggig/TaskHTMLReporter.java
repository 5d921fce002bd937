/*
 * Writes an HTML report of a batch run, one table row per executed step. openHtml must run first:
 * it records the start time, creates a time-stamped output directory, and chooses the report path.
 * If an earlier report is still open, openHtml finishes it with a footer. The file itself is
 * opened lazily by openWriter on the first write, which emits the JavaScript helpers and the
 * column headings. For each step, generateStartEntryGR builds the leading cells,
 * generateBatchEntry or generateBatchEntryR copy times and ids from a starter into shared fields,
 * and generateBatchEntryGR writes the finished row. Settings and results collected between
 * clearSettings calls are repeated in every row, and generateHTMLFooter writes the total time and
 * links to named batches before closing the file.
 */
package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class TaskHTMLReporter {

	/**
	 * Null until openWriter creates it; openHtml sets it back to null after writing the footer of
	 * a previous report, so the next write opens a new file.
	 */
	private BufferedWriter htmlFileWriter;
	/**
	 * Inserted between double quotes into the generated edit() function; setEditorCall doubles
	 * backslashes so they survive as JavaScript string escapes.
	 */
	private String editorCall = "\\\\\\\\fileserver.example\\\\kedit\\\\keditw32.exe '+file+'(LINE '+line";
	private String gamsIDE = "gamside.exe";

	/**
	 * Set by openHtml and read by the header's "at" cell and by the footer's total time, so
	 * openHtml must run before either is written.
	 */
	protected Date startDate;
	protected String batchFileName;
	/**
	 * While this is null, openWriter does nothing, so no output can be produced before openHtml
	 * has chosen a path.
	 */
	protected String htmlFile = null;
	/**
	 * Guards the writes: addComments, addError and generateBatchEntryGR silently skip their output
	 * while this is false.
	 */
	protected boolean isOpen = false;

	private boolean hideSettingsFromBatch = true;
	private boolean hideSettingsInUse = true;

	/**
	 * Holds "keyword = value" lines from addSetting, shown under "Updated settings" in each row
	 * until clearSettings empties it.
	 */
	private Vector<String> settings = new Vector<String>();
	private Vector<String> results = new Vector<String>();

	/***
	 * Sets up the report: creates the directory where outputs are stored,
	 * determines the HTML file name and records the start date.
	 * 
	 * @return the created output directory, or null if none
	 */
	protected File openHtml(String copyDir, String batchFile) {

		batchFileName = batchFile;

		startDate = Calendar.getInstance().getTime();

		File dest = null; 
		try {
			// copyDir must not be null; an empty string puts batch.html in the working directory
			// and makes the method return null.
			if (!copyDir.equals("")) {
				copyDir = copyDir.trim();
				// Builds the directory name from the locale date string, replacing spaces and
				// commas with underscores and colons with dots, so the name is a valid file name.
				dest = new File((copyDir) + File.separator
						+ startDate.toLocaleString().replace(" ", "_").replace(":", ".").replace(",", "_"));
				dest.mkdirs();
			}
			// Closes a report left open from an earlier batch; the finally block drops the writer
			// even if the footer throws, so openWriter will create a fresh file.
			if (htmlFileWriter != null) {
				try {
					generateHTMLFooter();
				} finally {
					htmlFileWriter = null;
					isOpen = false;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (!copyDir.equals("")) {
			htmlFile = dest + File.separator + "batch.html";
		} else {
			htmlFile = "batch.html";
		}
		return dest;
	}

	/**
	 * Does nothing while a report is open or no path is set. Otherwise FileWriter truncates any
	 * existing file at htmlFile before the header is written.
	 */
	void openWriter() throws IOException {
		if (!isOpen && htmlFile != null) {
			htmlFileWriter = new BufferedWriter(new FileWriter(htmlFile));
			isOpen = true;

			generateHTMLHeader(htmlFile);

			htmlFileWriter.flush();
			if (batchNames == null)
				batchNames = new ArrayList<String>();

		}
	}

	/***
	 * Creates the HTML header. Those are HEADER and TABLE info. A javascript
	 * script allows to open the editor.
	 */
	private void generateHTMLHeader(String filename) throws IOException {

		if (!isOpen)
			return;

		htmlFileWriter.write("" + "<HTML>\n");
		htmlFileWriter.write("<BODY link='#000066' alink='#0066cc' vlink='#000066'>\n");
		htmlFileWriter.write("<SCRIPT type=\"text/javascript\">\n");
		htmlFileWriter.write("function edit(file,line){\n");
		htmlFileWriter.write("  if(isIE()>0){\n");
		htmlFileWriter.write("   cmd='\"" + editorCall + "\"' +file;\n");
		htmlFileWriter.write("      WSH=new ActiveXObject('WScript.Shell');WSH.run(cmd);\n");
		htmlFileWriter.write("     }\n");
		htmlFileWriter.write("     else\n");
		htmlFileWriter.write("     {\n");
		htmlFileWriter.write("       url= 'file:///' + file;\n");
		htmlFileWriter.write("       console.log(url);\n");
		htmlFileWriter.write("       window.open(url);\n");
		htmlFileWriter.write("     }\n");
		htmlFileWriter.write("   }\n");
		htmlFileWriter.write("   function isIE() {\n");
		htmlFileWriter.write("    const ua = window.navigator.userAgent; //Check the userAgent property of the window.navigator object\n");
		htmlFileWriter.write("    const msie = ua.indexOf('MSIE '); // IE 10 or older\n");
		htmlFileWriter.write("    const trident = ua.indexOf('Trident/'); //IE 11\n");
		htmlFileWriter.write("    return (msie > 0 || trident > 0);\n");
		htmlFileWriter.write("    }\n");
		htmlFileWriter.write("   </SCRIPT>\n");
		htmlFileWriter.write("<SCRIPT type=\"text/javascript\">\n");
		htmlFileWriter.write("function openGdx(file,line){\n");
		htmlFileWriter.write("cmd='\"" + gamsIDE + "\"' +file;\n");
		htmlFileWriter.write("WSH=new ActiveXObject(\"WScript.Shell\");");
		htmlFileWriter.write("WSH.run(cmd);\n");
		htmlFileWriter.write("}\n");
		htmlFileWriter.write("</SCRIPT>\n");
		// toggle(id) flips an element between display none and block; every "click to show/hide"
		// link calls it with an id taken from iToggle.
		htmlFileWriter.write(
				"<script type=\"text/javascript\">\nfunction toggle(control){\nvar elem = document.getElementById(control);\nif(elem.style.display == \"none\"){\nelem.style.display = \"block\";\n}else{\nelem.style.display = \"none\";\n}\n}</script>\n");
		htmlFileWriter.write("<div style=\"font-family:Arial \">\n");

		htmlFileWriter.write("<H2 style=\"color:blue\">GGIG batch execution report</H2>");
		htmlFileWriter.write("<TABLE BORDER='1' CELLPADDING='8' CELLSPACING='0' WIDTH='100%'>\n");
		htmlFileWriter.write("<TR><TD>Runs are generated from <TD><H2>" + batchFileName + "\n");
		// df is declared below, but field initialisers run at construction, so it is ready before
		// any header is written.
		htmlFileWriter.write("<TR><TD>at <TD><H3>" + df.format(startDate) + "\n");
		htmlFileWriter.write("</TABLE><BR>\n");
		// Column headings; each row must supply its cells in this order. generateStartEntryGR
		// supplies the columns up to the options, and generateBatchEntryGR supplies the times, RC
		// and listing cells.
		htmlFileWriter.write(
				"<TABLE BORDER='1' CELLPADDING='8' CELLSPACING='0' WIDTH='100%'><TR style=\"font-style:italic;font-size:0.9em\"><TD>Workstep<TD>Task<TD>User<TD>Directories: work<BR>result<BR>dat<BR>restart<TD>Settings<TD>Gams options<TD>Started<Br>Ended<BR>Time used<TD>RC<TD>Listing<BR>GdxDiff\n");
		htmlFileWriter.flush();
	}

	/**
	 * Formats the abbreviated day name, day, abbreviated month, two-digit year and 24-hour time
	 * for the start and end cells.
	 */
	SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yy HH:mm:ss");

	public void addLines(String[] comments) throws IOException {
		openWriter();

		htmlFileWriter.write("<TR style=\"font-size:1.0em;color:green\"><TD colspan=20>");
		// Only the last line gets no <BR>; for {"a","b"} the output is "a<BR>\nb\n", and an empty
		// array gives an empty green row.
		int iComment = 0;
		for (String s : comments) {
			if (iComment++ != comments.length - 1)
				htmlFileWriter.write(s + "<BR>\n");
			else
				htmlFileWriter.write(s + "\n");
		}
		htmlFileWriter.flush();
	}

	/***
	 * Adds comments to the HTML table. Since the comments are allowed to be
	 * HTML. one can use <br>etc.
	 * 
	 * @param comments
	 */
	protected void addComments(String[] comments) throws IOException {
		openWriter();
		// Writes only if openWriter could open the file, meaning openHtml has set a path.
		if (isOpen) {
			htmlFileWriter.write("<TR style=\"font-size:1.0em;color:blue\"><TD colspan=20>");
			int iComment = 0;
			for (String s : comments) {
				if (iComment++ != comments.length - 1)
					htmlFileWriter.write(s + "<BR>\n");
				else
					htmlFileWriter.write(s + "\n");
			}
			htmlFileWriter.flush();
		}
	}

	/**
	 * Per-row state shared between methods. The generateBatchEntry variants or
	 * generateStartEntryGR fill it, and generateBatchEntryGR reads it, so values not overwritten
	 * carry over into the next row.
	 */
	String WD = "";
	String Mode = "";
	String Options = "";
	long endTime = 0;
	long startTime = 0;
	int ID = 0;
	int s_id = 0;
	String OutputDir = "";

	/**
	 * add an error (red) line to the report
	 * 
	 * @param error
	 * @throws IOException
	 */
	protected void addError(String error) throws IOException {
		// Unlike the other writers, this does not open the file lazily, so errors reported before
		// the first other write are dropped.
		if (isOpen) {
			htmlFileWriter.write("<TR style=\"font-size:1.0em;color:red\"><TD colspan=20>" + error + "\n");
			htmlFileWriter.flush();
		}
	}

	/**
	 * add a result item to the report
	 * 
	 * @param res
	 */
	protected void addResult(String res) {

		// Results accumulate and are printed in every later row until clearSettings is called.
		results.add(res);
	}

	/**
	 * Generate a entry for the R step in batch execution
	 * 
	 * @param iniFile
	 * @param r
	 * @param gdxDiffLines
	 * @param entry
	 * @param rc
	 * @throws IOException
	 */
	protected void generateBatchEntryR(AgpCapriIniFile iniFile, RStarter r, String gdxDiffLines, StringWriter entry,
			int rc) throws IOException {

		// An R step has a single date, so start and end are equal and the row shows 0 min and 0
		// secs. OutputDir "no" makes the listing link point to no/<id>.lst, and the empty messages
		// suppress the Errors block.
		WD = r.getWorkDir();
		Mode = r.getMode();
		Options = "no";
		endTime = r.getDate().getTime();
		startTime = r.getDate().getTime();
		ID = r.getId();
		OutputDir = "no";
		s_id = RStarter.s_id;
		generateBatchEntryGR(iniFile, gdxDiffLines, "", "", entry, rc);
	}

	/***
	 * Creates the TR section for the HTML table. There we put start and end
	 * time, the time it took, RC, errors, a link to the listing file and the
	 * GDXdiff file.
	 * 
	 * @param iniFile
	 * @param g
	 * @param gdxDiffLines
	 * @param abortMessage
	 * @param errorLines
	 * @param entry
	 * @param rc
	 *
	 * @throws IOException
	 */
	protected void generateBatchEntry(AgpCapriIniFile iniFile, GamsStarter g, String gdxDiffLines,
			String abortMessage, String errorLines, StringWriter entry, int rc) throws IOException {

		WD = g.getWorkDir();
		Mode = g.getMode();
		Options = g.getGamsOptions();
		// A step with no end date is timed up to now, so its row shows the time elapsed so far.
		if (g.getEndDate() != null)
			endTime = g.getEndDate().getTime();
		else
			endTime = Calendar.getInstance().getTimeInMillis();
		startTime = g.getStartDate().getTime();
		ID = g.getId();
		OutputDir = g.getOutputDir();
		s_id = GamsStarter.s_id;
		generateBatchEntryGR(iniFile, gdxDiffLines, abortMessage, errorLines, entry, rc);
	}

	/**
	 * Source of unique element ids for the show/hide blocks. Each link reads the value and its div
	 * takes the same value with a post-increment, so the pair matches.
	 */
	private int iToggle = 0;

	public int nextToogle() {
		int cur = iToggle;
		iToggle++;
		return cur;
	}

	/**
	 * Anchor names collected from rows for the footer's link list; duplicate names are kept.
	 */
	private ArrayList<String> batchNames = new ArrayList<>();

	/**
	 * Creates the first columns of a table row: workstep, task, user,
	 * directories, settings and gams options.
	 * 
	 * @param iniFile
	 * @param g
	 * @return the generated cells
	 * @throws IOException
	 */
	protected StringWriter generateStartEntryGR(AgpCapriIniFile iniFile, GamsStarter g) throws IOException {
		StringWriter entry = new StringWriter();
		// With a null starter, WD, Mode and Options keep the values set by the last
		// generateBatchEntry call.
		if (g != null) {
			WD = g.getWorkDir();
			Mode = g.getMode();
			Options = g.getGamsOptions();
		}
		entry.append("<TD>" + iniFile.getProperty("curWorkstep") + "\n");
		entry.append("<TD>" + iniFile.getProperty("curTask") + "\n");
		// userName must be present, since equals is called on it; the value "undefined" yields an
		// empty user cell.
		if (iniFile.getProperty("userName").equals("undefined"))
			entry.append("<TD>" + "\n");
		else
			entry.append("<TD>" + iniFile.getProperty("userName") + "\n");
		// A missing directory property is shown as " - " in the directories cell.
		String resDir = iniFile.getProperty("resDir");
		if (resDir == null)
			resDir = " - ";
		String datDir = iniFile.getProperty("datDir");
		if (datDir == null)
			datDir = " - ";
		String restartDir = iniFile.getProperty("restartDir");
		if (restartDir == null)
			restartDir = " - ";
		entry.append("<TD>" + WD + "<BR>" + resDir + "<BR>" + datDir + "<BR>" + restartDir + "\n");
		entry.append("<TD>");
		String batchName = iniFile.getProperty("batchname");
		if (batchName != null && !batchName.isEmpty()) {
			// Creates the anchor that the footer's "#name" links jump to.
			entry.append("<A name=" + batchName + ">" + batchName + "</A> <br/>\n");
			batchNames.add(batchName);
		}
		if (!settings.isEmpty()) {
			String style = "block";
			if (hideSettingsFromBatch)
				style = "none";
			// For example, with iToggle at 4 this writes toggle('4') and div id 4, leaving the
			// counter at 5.
			entry.append("<b>Updated settings</b>" + "<a href=\"javascript:toggle('" + iToggle
					+ "')\">(click to show/hide)</a>" + "<br/>" + "<div id=\"" + iToggle++ + "\" style=\"display:"
					+ style + "\">");

			for (String s : settings) {
				entry.append(s + "<br/>");
			}
			entry.append("</div>");
		}
		// Both in-use blocks below take their visibility from hideSettingsInUse.
		String style = "block";
		if (hideSettingsInUse)
			style = "none";
		entry.append("<b>All settings in use</b>" + "<a href=\"javascript:toggle('" + iToggle + "')\">(click to show/hide)</a>" + "<br/>"
				+ "<div id=\"" + iToggle++ + "\" style=\"display:" + style + "\">");
		IncludeFileGenerator.generateMeta(entry, "", "<br/>", iniFile, componentParser, true);
		entry.append("</div>");
		entry.append("<b>Non default settings in use</b>" + "<a href=\"javascript:toggle('" + iToggle + "')\">(click to show/hide)</a>" + "<br/>"
				+ "<div id=\"" + iToggle++ + "\" style=\"display:" + style + "\">");
		IncludeFileGenerator.generateMeta(entry, "", "<br/>", iniFile, componentParser, false);
		entry.append("</div></TD>");
		// Breaks the options before each "--"; for example, "a --x=1 --y=2" becomes "a </br>--x=1
		// </br>--y=2".
		String gamsOptions = (Options.replaceAll("--", "</br>--"));
		entry.append("<TD>" + Mode + "<br/>" + gamsOptions);
		return entry;
	}

	/**
	 * Generate a entry for a call to the GAMS or R starter
	 * 
	 * @param iniFile
	 * @param gdxDiffLines
	 * @param abortMessage
	 * @param errorLines
	 * @param entry
	 * @param rc
	 * @throws IOException
	 */
	protected void generateBatchEntryGR(AgpCapriIniFile iniFile, String gdxDiffLines, String abortMessage,
			String errorLines, StringWriter entry, int rc) throws IOException {
		// Writes the header first if this is the first output of the report.
		openWriter();

		if (htmlFileWriter == null)
			return;
		if (!isOpen)
			return;

		// A non-zero return code colours the whole row red.
		if (rc == 0)
			htmlFileWriter.write("<TR style=\"font-size:0.8em\">");
		else
			htmlFileWriter.write("<TR style=\"font-size:0.8em;color:red\">");
		// Without prepared cells, the leading cells are built from the ini file and the current
		// shared WD, Mode and Options.
		if (entry == null)
			entry = generateStartEntryGR(iniFile, null);

		htmlFileWriter.write(entry.toString());

		// Whole seconds, split into minutes only: 3700 s prints as 61 min and 40 secs.
		long diff = (endTime - startTime) / 1000; // sec diff
		int minutes = (int) diff / 60;
		int seconds = (int) (diff - minutes * 60);
		htmlFileWriter.write("<TD>" + df.format(startTime) + "<BR>" + df.format(endTime) + "<BR>" + minutes
				+ " min and " + seconds + " secs");

		htmlFileWriter.write("<TD>" + rc + "\n");
		// Both strings must be non-null; if either is non-empty, a collapsed Errors block is added
		// under the return code.
		if (!abortMessage.isEmpty() || !errorLines.isEmpty()) {
			htmlFileWriter.write("<br/><b>Errors</b>" + "<br/><a href=\"javascript:toggle('" + iToggle
					+ "')\">(click to show/hide)</a>" + "<br/>" + "<div id=\"" + iToggle++
					+ "\" style=\"display:none;color:black" + "\">");
			if (!errorLines.isEmpty())
				htmlFileWriter.write(errorLines + "<br/>");
			if (!abortMessage.isEmpty())
				htmlFileWriter.write(abortMessage + "<br/>");
			htmlFileWriter.write("</div>");
		}

		String listingFile = OutputDir + File.separator + ID + ".lst";
		// The path goes inside a JavaScript string in onClick, so each backslash is doubled,
		// letting edit() receive single ones.
		String  doubleSlashes = listingFile.replace("\\", "\\\\");
		// write the file link into the output.
		htmlFileWriter.write("<TD>" + "<A href=\"#\" onClick=\"return edit('" + doubleSlashes + "',1);\">"
				+ listingFile + "</A>");
		// Every result collected since the last clearSettings is appended below the listing link
		// in each row.
		for (String s: results)
			htmlFileWriter.write("<br/>" + s );
		
		// The diff_<id>.gdx link and its lines appear only when there are diff lines.
		if (!gdxDiffLines.isEmpty()) {
			String gdxdiffFile = OutputDir + File.separator + "diff_" + ID + ".gdx";
			// write the gdxdiff in the output
			htmlFileWriter.write("<br/><A href=\"file:///" + gdxdiffFile + "\">" + gdxdiffFile + "</A><BR>"
					+ gdxDiffLines);
		}
		htmlFileWriter.flush();
	}

	/**
	 * Close the HTML file.
	 * 
	 * @throws IOException
	 */
	protected void generateHTMLFooter() throws IOException {
		// A report never written to still gets its header here, provided openHtml set the path and
		// the start date.
		if (!isOpen)
			openWriter();
		htmlFileWriter.write("</TABLE>\n");

		// Time since openHtml; for example, 3725 s gives 1 hour, 2 minutes and 5 seconds.
		long diff = (Calendar.getInstance().getTime().getTime() - startDate.getTime()) / 1000;
		int hours = (int) (diff / 3600);
		int minutes = (int) (diff - hours * 3600) / 60;
		int seconds = (int) (diff - hours * 3600 - minutes * 60);
		htmlFileWriter.write("<BR/></TABLE><TR><TD>Total time needed <TD>" + hours + " hours, " + minutes
				+ " minutes and " + seconds + " seconds\n");
		htmlFileWriter.write("</TD></TR></TABLE>\n");
		// These links target the anchors written by generateStartEntryGR for rows with a
		// batchname.
		if (batchNames.size() != 0) {
			htmlFileWriter.write("<BR/></TABLE><TR><TD>Links to started named processes:&nbsp;&nbsp;");
			for (String batchName : batchNames) {
				htmlFileWriter.write("<A HREF=#" + batchName + ">" + batchName + "</A>&nbsp;&nbsp;");
			}
			htmlFileWriter.write("</TD></TR></TABLE>\n");

		}
		htmlFileWriter.write("</BODY></HTML>\n");

		htmlFileWriter.close();
	}

	/**
	 * Resets isOpen from whether a writer reference exists and reports the result.
	 */
	public boolean HTMLforBatchisOpen() {

		if (htmlFileWriter != null) {
			isOpen = true;
			return true;
		}
		isOpen = false;
		return false;
	}

	/**
	 * sets the editor call.
	 * 
	 * @param editorCall
	 */
	public void setEditorCall(String editorCall) {
		this.editorCall = editorCall.replace("\\", "\\\\");
	}

	private ComponentParser componentParser;

	public void setComponentParser(ComponentParser componentParser) {
		this.componentParser = componentParser;
	}

	/**
	 * Case-insensitive substring checks applied in order, so later ones win. "none" shows both
	 * groups, then "use" or "batch" hides one again; for example, "none,use" shows the batch
	 * settings and hides the in-use settings.
	 */
	public void setHideSettings(String setting) {
		if (setting.toLowerCase().contains("all")) {
			hideSettingsFromBatch = true;
			hideSettingsInUse = true;
		}
		if (setting.toLowerCase().contains("none")) {
			hideSettingsFromBatch = false;
			hideSettingsInUse = false;
		}
		if (setting.toLowerCase().contains("use"))
			hideSettingsInUse = true;
		if (setting.toLowerCase().contains("batch"))
			hideSettingsFromBatch = true;
	}

	public void addSetting(String keyWord, String setting) {
		settings.add(keyWord + " = " + setting);

	}

	/**
	 * Clears settings and results together so the next step's row does not repeat the previous
	 * step's values.
	 */
	public void clearSettings() {
		settings.clear();
		results.clear();
	}

	/**
	 * Sets the Command line executer for the gdx file.
	 * 
	 * @param gamsIDE
	 */
	public void setGamsIDE(String gamsIDE) {
		// Doubles backslashes because the value is embedded in a JavaScript string in openGdx.
		this.gamsIDE = gamsIDE.replace("\\", "\\\\");
	}

}
