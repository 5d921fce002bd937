/*
 * Runs a line-based batch script that drives GAMS and R runs through the GUI and logs them to an
 * HTML report. parseAndExecute swaps the GUI's ini file for a working copy, reads the whole file,
 * hands the lines to processLines and finally calls reset to restore the original ini file and
 * re-enable the controls. processLines expands %macros%, handles for/endfor, if/elseif/else/endif,
 * ontext/offtext, comment lines and keyword=value settings, recursing for loop bodies and if
 * branches. A task line must come before component settings and execute lines. A gdxdiff line must
 * come after the task line, because each task line switches the comparison off. The comparison is
 * prepared before a GAMS run and evaluated by executeGdxdiff afterwards.
 */
package de.brisavia.ggig;

import com.gams.api.gdx;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class BatchTaskHandler {

	private GamsStarter gamsStarter;
	private RStarter RStarter;

	private TaskHTMLReporter taskHTMLReporter;
	private AgpConsoleArea agpConsoleArea;
	/**
	 * oldIniFile is the GUI's ini file at construction; reset puts it back. newIniFile is the
	 * working copy that all batch settings write into while a batch runs.
	 */
	private AgpCapriIniFile oldIniFile;
	private AgpCapriIniFile newIniFile;
	private GUI gui;

	BatchTaskHandler(GUI gui, GamsStarter gamsStarter) {
		this.gui = gui;
		oldIniFile = gui.getIniFile();
		setGamsStarter(gamsStarter);
		this.taskHTMLReporter = new TaskHTMLReporter();
		String gamsExe = oldIniFile.getProperty("gamsExe").toLowerCase();
		String scrDir = oldIniFile.getProperty("scratchdir");

		// parseAndExecute later copies every property of the old file into this object with put,
		// so an equal key there replaces the value set here.
		newIniFile = new AgpCapriIniFile();
		newIniFile.setProperty("curProject", "");
		if (scrDir != null)
			newIniFile.setProperty("scratchDir", scrDir.trim());
		newIniFile.setProperty("gamsExe", gamsExe);
		// gamsExe was lowercased, so the replacements match any case in the ini file; for example
		// "c:\gams\gams.exe" gives gamsDir "c:\gams\" and IDE path "c:\gams\gamside.exe".
		newIniFile.setProperty("gamsDir", gamsExe.replace("gams.exe", ""));
		taskHTMLReporter.setGamsIDE(gamsExe.replace("gams.exe", "gamside.exe"));
		gamsStarter.setGamsEngine(gamsExe);

	}

	/**
	 * i is the zero-based index into the line list; the message shows it 1-based.
	 * Every error also goes to the HTML report.
	 */
	private void reportError(String s, String line, int i) throws IOException {
		String errMsg = "Error in line #" + (i + 1) + " (" + line + ") : " + s;
		if (agpConsoleArea != null)
			agpConsoleArea.newLineOnConsole(errMsg + "\n");
		else
			System.err.println(errMsg);
		taskHTMLReporter.addError(errMsg);
	}

	public TaskHTMLReporter getHTMLReporter() {
		return taskHTMLReporter;
	}

	public void setEditorCall(String editor) {
		this.taskHTMLReporter.setEditorCall(editor);
	}

	/**
	 * Written by stop and stopImmediately, possibly from another thread, and read by the batch
	 * loop before each line and after each execute; volatile makes the write visible to the loop.
	 */
	private volatile boolean stopSignal = false;
	private AgpJLabel progressLabel;
	/**
	 * Maps lowercased macro names to their values; parseAndExecute creates a fresh map, so macros
	 * never carry over from one batch to the next.
	 */
	private HashMap<String, String> macros;

	/**
	 * The batch ends before its next line, or right after the current execute with a "User stop
	 * signal received" error; a run already started keeps going.
	 */
	public synchronized void stop() {
		this.stopSignal = true;
	}

	/**
	 * Raises the same flag and also asks the GUI to stop GAMS, so a running job is ended as well.
	 */
	public synchronized void stopImmediately() {
		this.stopSignal = true;
		gui.stopGams();
	}

	/**
	 * Splits at the first space; the name is lowercased and the rest becomes the trimmed value.
	 * For example, "Year 2030" stores year -> "2030", and a bare "Debug" stores debug -> "".
	 */
	private void addMacro(String setting) {
		int pos;
		setting = setting.trim();
		pos = setting.indexOf(" ");
		if (pos > -1) {
			String key = setting.substring(0, pos);
			String value = setting.substring(pos).trim();
			macros.put(key.toLowerCase(), value);
		} else
			macros.put(setting.toLowerCase(), "");
	}

	/**
	 * Each %name% whose lowercased name is a known macro is replaced in place, and the index jumps
	 * past the inserted text so a value containing % is not expanded again. For example,
	 * "res_%year%.gdx" with year=2030 finds the key at i=4 and gives "res_2030.gdx", and scanning
	 * resumes at index 8.
	 */
	private String processMacros(String s) {
		if (s != null && s.toLowerCase().matches(".*%.*%.*")) {
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '%') {
					int index = s.substring(i + 1).indexOf("%");
					if (index != -1) {
						String key = s.substring(i + 1, i + index + 1);
						String replace = macros.get(key.toLowerCase());
						// For an unknown name the index moves so that the closing % is examined
						// next; that % can then open another key, as in "%a%b%" where "b" is tried
						// after "a".
						if (replace != null) {
							if (s.substring(i + index + 2).trim().length() > 0) {
								// For a _fstr suffix, the single digit after it gives how many
								// leading characters of the value to keep, and the text after the
								// digit, with & and quotes removed, is appended. For example,
								// "%y%_fstr2&x" with y=2030 gives "20x".
								if (s.substring(i + index + 2).trim().toLowerCase().startsWith("_fstr")) {
									int chari = Integer.valueOf(s.substring(i + index + 2).trim().substring(5, 6));
									String toadd = s.substring(i + index + 2).trim().substring(6).replace("&", "")
											.replace("\"", "");
									// When the value is not longer than the digit, no replacement
									// is made and the text stays as it is.
									if (chari < replace.length()) {
										s = s.substring(0, i) + replace.substring(0, chari) + toadd;
										i = i + replace.substring(0, chari).length() - 1;
									}
								} else {
									s = s.substring(0, i) + replace + s.substring(i + index + 2);
									i = i + replace.length() - 1;
								}
							} else {
								s = s.substring(0, i) + replace + s.substring(i + index + 2);
								i = i + replace.length() - 1;

							}
						} else
							i = i + index;
					}
				}
			}
			return s;
		}
		return s;
	}

	/**
	 * main processing method for batch files.
	 * 
	 * @param fileName
	 */
	public void parseAndExecute(String fileName) {
		gui.getComponentParser().storeSettings(false);
		String oldKey, setting;

		// copy the current values (otherwise the introduction of
		// default settings would pollute the original)
		Enumeration<?> keys = oldIniFile.propertyNames();
		while (keys.hasMoreElements()) {
			oldKey = keys.nextElement().toString();
			setting = oldIniFile.getProperty(oldKey);
			newIniFile.put(oldKey, setting);
		}
		newIniFile.cleanUpTasksInIniFile(gui);
		// Both the component parser and the GUI now read and write the working copy, so every
		// gui.getIniFile() call in processLines changes only the copy until reset.
		gui.getComponentParser().setIniFile(newIniFile);
		gui.setIniFile(newIniFile);
		gui.ensureDefaults();
		gui.disableControls();
		gui.resetThreads();
		macros = new HashMap<String, String>();
		File dir = null;
		String scrDir = newIniFile.getProperty("scratchDir");
		// A report that is already open is reused; otherwise it opens in the scratch directory if
		// that exists, or with an empty directory otherwise.
		if (!taskHTMLReporter.HTMLforBatchisOpen())
			if (scrDir != null && new File(scrDir).exists())
				dir = taskHTMLReporter.openHtml(scrDir, fileName);
			else
				dir = taskHTMLReporter.openHtml("", fileName);
		gui.setTaskHTMLReporter(taskHTMLReporter);

		// Starter output goes to the directory that the HTML report was opened in.
		if (dir != null)
			getGamsStarter().setOutputDir(dir.getAbsolutePath());

		String line;
		Vector<String> lines = new Vector<String>();

		try {
			// The whole file is read first because loops and if branches work on line indices and
			// revisit the same lines.
			fr = new BufferedReader(new FileReader(fileName));

			while ((line = fr.readLine()) != null)
				lines.add(line);
			fr.close();
			// The return value is ignored, so an exit line, an error that ends the batch and the
			// end of file all lead to the footer and reset.
			processLines(lines, 0, fileName);
			if (taskHTMLReporter != null)
				taskHTMLReporter.generateHTMLFooter();
			if (agpConsoleArea != null) {
				agpConsoleArea.newLineOnConsole("title ");
				agpConsoleArea.newLineOnConsole("Output can be found at " + taskHTMLReporter.htmlFile);
			}
			reset();
			// The report is detached from the GUI only on success; reset runs in both cases, so
			// the controls are enabled again even after a failure.
			gui.setTaskHTMLReporter(null); // avoid reuse of this HTML Reporter
											// by later runs from this
											// instance
		} catch (Exception e) {
			e.printStackTrace();
			reset();
		}
	}

	/**
	 * Run counter passed to each startGams or startR call and used in the diff file name; it is
	 * not reset between batches.
	 */
	private int id = 0;
	/**
	 * The task that component settings and execute lines apply to; each task line clears it before
	 * the lookup.
	 */
	private ParsedTask pt = null;
	/**
	 * Comment lines collected for the report; null means no comment block is open, so star lines
	 * are dropped.
	 */
	private ArrayList<String> comments = null;

	/**
	 * called whenever we find an if statement. It tests for its validity. The
	 * split 'supposedly' has only two sides, the one on the left is to be
	 * found on the right side (and *only* there)
	 * 
	 * The right side may have a list of candidates separated by backslash
	 * 
	 * @param splits
	 * @return true if the left side matches one of the candidates
	 */
	private boolean testIf(String[] splits) {
		// The right side is split on backslashes outside double quotes, and the quotes are kept.
		// For example, "ref = base\ref" gives the left side "ref" and the candidates "base" and
		// "ref", so the test is true.
		String test1 = splits[0].trim().toLowerCase();
		String tests[] = splits[1].split("\\\\(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for (String test2 : tests) {
			if (test1.equals(test2.trim().toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * A mode above zero means lines are executed: 2 for top level and loop bodies, 1 for a true if
	 * branch. A mode of -1 walks a false branch only to find where it ends.
	 */
	private static int defaultMode = 2;
	private static int calledFromIfTrue = 1;
	private static int calledFromIfFalse = -1;

	private int processLines(Vector<String> lines, int from, String fileName) {
		return processLines(lines, from, fileName, defaultMode);
	}

	/**
	 * called whenever we find an if statement
	 * 
	 * @param lines
	 * @param from
	 * @param fileName
	 * @param ifIsTrue
	 * @return
	 */
	private int callFromIfStructure(Vector<String> lines, int from, String fileName, boolean ifIsTrue) {
		int callMode;
		if (ifIsTrue)
			callMode = calledFromIfTrue;
		else
			callMode = calledFromIfFalse;
		return processLines(lines, from, fileName, callMode);

	}

	/**
	 * processes all Lines from a given line
	 * 
	 * @param lines
	 * @param from
	 *            - number of line in vector to start with
	 * @param fileName
	 * @param mode
	 *            gives the mode how the method was called. 2 in usual mode, 1
	 *            in If mode, -1 if ifIsFalse.
	 * @return num of line processed
	 */
	private int processLines(Vector<String> lines, int from, String fileName, int mode) {
		if (mode != defaultMode) {
			if (from == 0)
				return -1; // a nested call never starts at the first line
		}
		// These flags belong to one call level. ifIsActive means this level has an open if,
		// ifIsTrue means its current branch runs, and ifWasTrue means an earlier branch of that if
		// already ran. nextLine holds the last index handled by a nested call.
		boolean ontext = false;
		boolean ifIsTrue = false;
		boolean ifIsActive = false;
		boolean ifWasTrue = false;
		int nextLine = 0;
		// Return protocol: -1 ends the whole batch (exit, a fatal error, stop, or end of lines),
		// an endfor returns its own index, and a branch end returns the index before the else,
		// elseif or endif, so the caller handles that line itself.
		for (int iLine = from; iLine < lines.size(); iLine++) {
			if (stopSignal)
				break;
			try {
				String s = lines.get(iLine);
				if (iLine <= nextLine) {
					// already served by a nested call
					continue;
				}
				// Macros are expanded before any keyword is recognised, so a macro can supply a
				// condition, a loop list or a whole setting.
				s = processMacros(s);
				if (s.isEmpty() || s.trim().isEmpty())
					continue;
				// ontext and offtext are checked before any if handling, so a text block is
				// skipped whichever branch it lies in.
				if (s.trim().toLowerCase().equals("ontext")) {
					ontext = true;
					continue;
				}
				if (s.trim().toLowerCase().equals("offtext")) {
					ontext = false;
					continue;
				}
				if (ontext)
					continue;
				// Every caller passes -1 straight up, so exit ends the batch at any nesting depth.
				if (s.trim().toLowerCase().equals("exit")) {
					return -1;
				}
				// Each element becomes the loop macro's value in turn, and the body runs in a
				// recursive call. For example, "for sc = base\ref" runs the body twice, with %sc%
				// set to base and then to ref.
				if (s.trim().toLowerCase().startsWith("for ")) {
					if ((ifIsActive && ifIsTrue) || (!ifIsActive)) {
						// we are not in an if or in an active branch
						if (mode > 0) { // -1 means we tested as false
							String[] splits = s.trim().substring(4).split("=", 2);
							if (splits.length != 2) {
								reportError("illegal 'for' statement, equal sign missing", s, iLine);
								continue;
							}
							String macro = splits[0].trim();
							String[] loopElements;
							if (!splits[1].contains("\\"))
								loopElements = new String[] { splits[1] };
							else {
								loopElements = splits[1].split("\\\\(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
							}
							for (String ele : loopElements) {
								macros.put(macro.toLowerCase(), ele.trim());
								// The recursive call returns the index of the matching endfor;
								// because it is stored in nextLine, the outer loop skips the body
								// lines afterwards. A body without endfor reaches the end of the
								// lines and returns -1, which ends the batch.
								nextLine = processLines(lines, iLine + 1, fileName, mode);
								if (nextLine == -1)
									return nextLine;
							}

						}
					}
					continue;
				}
				// Returning the endfor index gives control back to the for line's element loop.
				if (s.trim().toLowerCase().equals("endfor")) {
					if ((ifIsActive && ifIsTrue) || (!ifIsActive)) {
						// we are not in an if or in an active branch
						if (mode > 0) { // -1 means we tested as false
							return iLine;
						}
					}
					continue;
				}
				// The branch runs in a nested call, which returns the line before the next else,
				// elseif or endif; iLine is set to it so that line is handled here on the next
				// pass.
				if (s.trim().toLowerCase().startsWith("if ")) {
					if ((ifIsActive && ifIsTrue) || (!ifIsActive)) {
						// we are not in an if or in an active branch
						if (mode > 0 || mode == calledFromIfFalse) { // in a false branch the nested if only tracks its endif
							String[] splits = s.trim().substring(3).split("=", 2);
							if (splits.length != 2) {
								reportError("illegal 'if' statement, equal sign missing", s, iLine);
								continue;
							}
							ifIsActive = true;
							// The "mode > 0" term keeps every branch false inside a false branch,
							// while the nested if is still tracked so that its own endif is not
							// taken for the parent's.
							ifIsTrue = testIf(splits) && (mode > 0);
							ifWasTrue = ifIsTrue;
							nextLine = callFromIfStructure(lines, iLine + 1, fileName, ifIsTrue);
							if (nextLine == -1)
								return nextLine;
							else
								iLine = nextLine;
						}
					}
					continue;
				}
				// A nested branch call that meets elseif without its own open if hands the line
				// back to its parent. Once a branch of this if has run, later elseif branches are
				// only walked in false mode.
				if (s.trim().toLowerCase().startsWith("elseif")) {
					if (!ifIsActive) {
						// elseif without if. We probably arrive from an if
						if ((mode != calledFromIfTrue) && (mode != calledFromIfFalse)) {
							// indeed not coming from a nested if structure
							reportError("elseif statement without if", s, iLine);
						} else {
							// elseif belongs to the parent if structure,
							// break execution at this point.
							return iLine - 1;
						}
					}
					if (ifWasTrue)
						ifIsTrue = false;
					else {
						String[] splits = s.trim().substring(6).split("=", 2);
						if (splits.length != 2) {
							reportError("illegal 'elseif' statement, equal sign missing", s, iLine);
							continue;
						}
						ifIsTrue = testIf(splits) && (mode > 0);
						ifWasTrue = ifIsTrue;
					}
					nextLine = callFromIfStructure(lines, iLine + 1, fileName, ifIsTrue);
					if (nextLine == -1)
						return nextLine;
					else
						iLine = nextLine;
					continue;
				}
				// The else branch runs only when no earlier branch ran and this level itself
				// executes.
				if (s.trim().toLowerCase().equals("else")) {
					if (ifIsActive) {// Normal else
						ifIsTrue = (!ifWasTrue) && (mode > 0);
						nextLine = callFromIfStructure(lines, iLine + 1, fileName, ifIsTrue);
						if (nextLine == -1)
							return nextLine;
						else
							iLine = nextLine;
						continue;
					} else {// we are coming from else if
						if ((mode != calledFromIfTrue) && (mode != calledFromIfFalse))
							// not called from IF structure underneath
							reportError("else statement without if", s, iLine);
						else
							return iLine - 1;
					}
					continue;
				}
				// At top level, an endif with no open if ends the batch; inside a branch call it
				// hands control back to the parent that owns the if.
				if (s.trim().toLowerCase().equals("endif")) {
					if (ifIsActive) // the open if block is closed
						ifIsActive = false;
					else if ((mode == calledFromIfTrue) || (mode == calledFromIfFalse))
						return iLine - 1;
					else {
						// Endif without if
						reportError("endif statement without if", s, iLine);
						return -1;
					}
					continue;
				}

				// These lines belong to a branch that does not run at this level.
				if (ifIsActive && !ifIsTrue) {
					continue;
				}

				// ok, we are not in if state or fulfill the condition
				if (mode == calledFromIfFalse)
					continue;
				// A line starting with a row of dashes after the star flushes any collected
				// comments to the report and opens a new block.
				if (s.startsWith("*---------------")) {
					if (comments != null)
						taskHTMLReporter.addComments(comments.toArray(new String[0]));
					comments = new ArrayList<String>();
					continue;
				}
				// Inside an open block, each star line adds its text without the leading star; a
				// lone star is dropped.
				if (s.startsWith("*")) {
					if (comments != null)
						if (s.trim().length() > 1)
							comments.add(s.substring(1));
					continue;
				}
				// A line wrapped in angle brackets flushes pending comments and goes to the report
				// as a block of its own; after it no block is open.
				if (s.trim().startsWith("<") && (s.endsWith(">"))) {
					if (comments != null)
						taskHTMLReporter.addComments(comments.toArray(new String[0]));
					comments = new ArrayList<String>();
					comments.add(s);
					taskHTMLReporter.addComments(comments.toArray(new String[0]));
					comments = null;
					continue;
				}
				// Parallel start and collection are left to the GUI; the lines in between are
				// processed as usual.
				if (s.trim().toLowerCase().equals("startparallel")) {
					gui.startParallel();
					continue;
				}
				if (s.trim().toLowerCase().equals("collectparallel")) {
					gui.collectParallel();
					continue;
				}
				if (s.contains("=")) {
					// pending comments are flushed before a setting line
					if (comments != null) {
						taskHTMLReporter.addComments(comments.toArray(new String[0]));
						comments = null;
					}
					String[] splits = s.split("=", 2);
					if (splits.length != 2) {
						reportError("no keyword before = sign, or no value after", s, iLine);
						continue;
					}
					// Spaces are removed from the keyword and it is lowercased, so "Gams Options"
					// becomes "gamsoptions", the same form used for component titles.
					String keyWord = splits[0].trim().replace(" ", "").toLowerCase();
					// Runs of two or more spaces between words collapse to one space; for example
					// "a   b" becomes "a b".
					String setting = splits[1].replaceAll("\\b\\s{2,}\\b", " ").trim();
					setting = gui.getIniFile().replaceDirs(setting);
					// A line with the keyword user has no effect.
					if (!keyWord.toLowerCase().equals("user")) {
						if (keyWord.toLowerCase().equals("macro")) {
							addMacro(setting);
						} else if (keyWord.toLowerCase().equals("batchname")) {
							gui.getIniFile().setProperty("batchname", setting);
						} else if (keyWord.toLowerCase().equals("hidesettings")) {
							getHTMLReporter().setHideSettings(setting);

						} else if (keyWord.toLowerCase().equals("rscriptengine")
								|| keyWord.toLowerCase().equals("rscriptexe")) {
							// The file must be readable. RDir drops the exact text "RScript.exe",
							// and the canonical path of the engine is what gets stored.
							File RExe = new File(setting);
							if (!RExe.canRead()) {
								reportError(
										"Setting for R engine '" + setting + "' does not point to executable file", s,
										iLine);
								continue;
							} else {
								gui.getIniFile().setProperty("RDir", setting.replace("RScript.exe", ""));
								getRStarter().setREngine(setting);
								gui.getIniFile().setProperty("RExe", getRStarter().getREngine().getCanonicalPath());
							}
						} else if (keyWord.toLowerCase().equals("gamsengine")
								|| keyWord.toLowerCase().equals("gamsexe")) {
							// gamsDir drops "gams.exe" only in that exact case, while the IDE path
							// is built from the lowercased setting.
							File gamsExe = new File(setting);
							if (!gamsExe.canRead()) {
								reportError("Setting for gams engine '" + setting
										+ "' does not point to executable file", s, iLine);
								continue;
							} else {
								gui.getIniFile().setProperty("gamsDir", setting.replace("gams.exe", ""));
								taskHTMLReporter.setGamsIDE(setting.toLowerCase().replace("gams.exe", "gamside.exe"));
								getGamsStarter().setGamsEngine(setting);
								gui.getIniFile()
										.setProperty("gamsExe", getGamsStarter().getGamsEngine().getCanonicalPath());
							}
						} else if (keyWord.toLowerCase().equals("gamsoptions")) {
							// KILL empties the options; any other value is appended with a space,
							// so "a=1" followed by "b=2" gives "a=1 b=2".
							if (setting.toUpperCase().equals("KILL")) {
								getGamsStarter().cleanOptions();
								gui.getIniFile().setProperty("gamsOptions", "");
							} else {
								String gamsOptions = gui.getIniFile().getProperty("gamsOptions", "");
								gui.getIniFile().setProperty("gamsOptions", gamsOptions + " " + setting);
							}
						} else if (keyWord.toLowerCase().equals("workdir")) {
							// when workDir is set, we also set modelDir
							// intentionally.
							File workDir = new File(setting);
							// The directory must exist; the GAMS and R starters and modelDir all
							// get its canonical path.
							if (!workDir.exists()) {
								reportError("Working directory '" + setting + "' not existing", s, iLine);
								continue;
							} else {
								if (!workDir.isDirectory()) {
									reportError("Setting for working directory '" + setting
											+ "' does not point to directory", s, iLine);
									continue;
								} else {
									getGamsStarter().setWorkDir(workDir.getCanonicalPath());
									getRStarter().setWorkDir(workDir.getCanonicalPath());
									gui.getIniFile().setProperty("modelDir", workDir.getCanonicalPath());
								}
							}
						} else if (keyWord.toLowerCase().equals("scrdir")) {
							File scrDir = new File(setting);
							if (!scrDir.exists()) {
								reportError("Scratch directory '" + setting + "' not existing", s, iLine);
								continue;
							} else {
								if (!scrDir.isDirectory()) {
									reportError("Setting for scratch directory '" + setting
											+ "' does not point to directory", s, iLine);
									continue;
								} else {
									getGamsStarter().setScrDir(scrDir.getCanonicalPath());
									getRStarter().setScrDir(scrDir.getCanonicalPath());
									gui.getIniFile().setProperty("scratchDir", scrDir.getCanonicalPath());
								}
							}
						} else if (keyWord.toLowerCase().equals("numberofprocessors")) {
							// A value that is not a number throws, and the per-line catch reports
							// it with its line.
							getGamsStarter().setNumberOfProcessors(Integer.parseInt(setting));
							gui.getIniFile().setProperty("numberofprocessors", setting);
						} else if (keyWord.toLowerCase().equals("processorspeedrelative")) {
							getGamsStarter().setProcessorSpeedRelative(Integer.parseInt(setting));
							gui.getIniFile().setProperty("processorspeedrelative", setting);
						} else if (keyWord.toLowerCase().equals("outputdir")) {
							// The report is reopened in the new directory only when the setting
							// differs from the current output directory; starter output then
							// follows it.
							String test = getGamsStarter().getOutputDir();
							if (test == null)
								test = "";
							if (!test.equals(setting)) {
								File outputDir = taskHTMLReporter.openHtml(setting, fileName);
								getGamsStarter().setOutputDir(outputDir.getCanonicalPath());
							}
						} else if (keyWord.toLowerCase().equals("resdir")) {
							gui.getIniFile().setProperty("resDir", setting);
						} else if (keyWord.toLowerCase().equals("restartdir")) {
							gui.getIniFile().setProperty("restartDir", setting);
						} else if (keyWord.toLowerCase().equals("resultsoutdir")) {
							gui.getIniFile().setProperty("resultsOutDir", setting);
						} else if (keyWord.toLowerCase().equals("restartoutdir")) {
							gui.getIniFile().setProperty("restartOutDir", setting);
						} else if (keyWord.toLowerCase().equals("datdir")) {
							gui.getIniFile().setProperty("datDir", setting);
						} else if (keyWord.toLowerCase().equals("scratchdir")) {
							gui.getIniFile().setProperty("scratchDir", setting);
						} else if (keyWord.toLowerCase().equals("user")) {
							gui.getIniFile().setProperty("user", setting);
						} else if (keyWord.toLowerCase().equals("incgendir")) {
							gui.getIniFile().setProperty("incgenDir", setting);
						} else if (keyWord.toLowerCase().equals("gdxdiff")) {
							initializeGdxdiff(setting);
						} else if (keyWord.toLowerCase().startsWith("task")) {
							// get name of task and assemble components
							// assign task with relevant and ordered settings
							resetGdxDiff();
							pt = null;
							setting = setting.trim().replace(" ", "").toLowerCase(); // setting now holds the task name
							for (String taskName : gui.getTaskParser().getMyTasks()) {
								if (taskName.trim().replace(" ", "").toLowerCase().equals(setting)) {
									// yes, we found the taskName to setting, so
									// lets create new task
									pt = gui.getTaskParser().getTask(taskName);
									gui.getIniFile().setProperty("curTask", taskName);
									gamsStarter.setcurSId(0); // resets the
																// workstep
																// counter.
									ParsedWorkstep pw = gui.getTaskParser().getWorkstepForTask(setting);
									if (pw != null)
										gui.getIniFile().setProperty("curWorkstep", pw.getName());
									gui.setCurrentTask(pt.getName());
									// Only the keyword exactly "task" passes false as the last
									// argument to buildComponents; longer keywords that start with
									// task pass true.
									if (keyWord.toLowerCase().equals("task"))
										this.gui.getComponentParser().buildComponents(taskName, Color.black, false,
												false);
									else
										this.gui.getComponentParser().buildComponents(taskName, Color.black, false,
												true);
									// Every component tied to this task or to "all" is registered
									// under its normalised title; only those keywords are accepted
									// later as settings.
									for (ParsedComponent pc : gui.getComponentParser().getMyComponents()) {
										// check if relevant for task
										if (pc.getTasks().contains(taskName) || pc.getTasks().contains("all")) {
											String keyWordGUI = pc.getTitle().trim().replace(" ", "").toLowerCase();
											pt.addComponent(keyWordGUI);
										}
									}
								}
							}
							if (pt == null) {
								reportError("Task '" + setting + "' unkown in ", s, iLine);
								continue;
							}

						} else if (keyWord.toLowerCase().equals("timer")) {
							// timer=HH:mm blocks this thread until that time today. A time already
							// past gives a negative delay, which Thread.sleep rejects with
							// IllegalArgumentException; the per-line catch reports it and the batch
							// goes on. stop() only raises a flag and does not cut the wait short.
							Calendar now = Calendar.getInstance();
							Calendar later = Calendar.getInstance();
							later.setTime(new SimpleDateFormat("HH:mm").parse(setting));
							later.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
							later.set(Calendar.MONTH, now.get(Calendar.MONTH));
							later.set(Calendar.YEAR, now.get(Calendar.YEAR));
							// The wait is computed from today's date at the given time; for
							// example, at 10:15 the line timer=11:45 reports 90 minutes and sleeps
							// that long.
							long diffInMinutes = (later.getTimeInMillis() - now.getTimeInMillis()) / (60 * 1000);
							if (agpConsoleArea != null)
								agpConsoleArea.newLineOnConsole(
										" waiting for " + diffInMinutes + " minutes until " + setting);
							Thread.sleep(later.getTimeInMillis() - now.getTimeInMillis());
						}
						// ====================================================================
						// stage 2, handle commands which need task to be set
						else {
							// All keywords not handled above need a task, either as execute or as
							// a component setting.
							if (pt == null) {
								reportError("No task defined ", s, iLine);
							} else {
								if (keyWord.toLowerCase().equals("execute")) {
									setting = setting.toLowerCase();
									if (setting.equals("gamscompile") || setting.equals("rrun")
											|| setting.equals("gamsrun")) {
										// When no incgendir is set, the GAMS working directory is
										// used.
										if (gui.getIniFile().getProperty("incgendir") == null)
											gui.getIniFile().setProperty("incgendir", getGamsStarter().getWorkDir());
										// burn the settings into the starters now
										if (setting.equals("rrun"))
											RStarter.setTask(pt.getName());
										else
											gamsStarter.setTask(pt.getName());
										// When onlyCompileAllowed is set, gamsrun and rrun are
										// both downgraded to a compile. id++ hands the current
										// number to the run and then advances it.
										if (setting.equals("gamscompile"))
											gui.startGams("compile", agpConsoleArea, gamsStarter, id++);
										else if (setting.equals("gamsrun") & onlyCompileAllowed)
											gui.startGams("compile", agpConsoleArea, gamsStarter, id++);
										else if (setting.equals("gamsrun") & !onlyCompileAllowed) {
											// prepareGdxdiff receives the same id that this
											// startGams call gets.
											prepareGdxdiff(pt, id);
											gui.startGams("run", agpConsoleArea, gamsStarter, id++);
										} else if (setting.equals("rrun") & (!onlyCompileAllowed)) {
											gui.startR("run", agpConsoleArea, RStarter, id++);
										} else if (setting.equals("rrun") & (onlyCompileAllowed))
											gui.startR("compile", agpConsoleArea, RStarter, id++);
										else {
											reportError("Error", s, iLine);
											return -1;
										}
										// finally, reset all remaining settings
										// for next round.
										gui.getIniFile().setProperty("batchname", "");
										// Clearing the settings means the next execute reports
										// only the settings given after this one.
										getHTMLReporter().clearSettings();

									} else {
										reportError("illegal setting '" + setting + "' for execute", s, iLine);
										continue;
									}
									// The stop flag is checked right after each start, so a stop
									// during a batch ends it before the next line.
									if (stopSignal) {
										reportError("User stop signal received", s, iLine);
										return -1;
									}
								} else {
									// A keyword is accepted only if the current task registered
									// it. Its value goes to the component, to the report, and to
									// the ini file under the key "<task name>.<component title>".
									if (!pt.comprisesComponent(keyWord)) {
										reportError("Property '" + keyWord
												+ "' \n is not registered with current task '" + pt.getName() + "'\n",
												s, iLine);
									} else {
										ParsedComponent pc = gui.getComponentParser().getComponent(keyWord);
										getHTMLReporter().addSetting(keyWord, setting);
										// next: replace old value of Component
										// with setting
										pc.setValue(setting);
										gui.getIniFile().setProperty(pt.getName() + "." + pc.getTitle(), setting);
									}
								}
							}
						}
					}
					// The progress label is cleared after every setting line.
					if (progressLabel != null)
						progressLabel.setText("");
				} else { // no = in string
					// A line that has no = and no other meaning is reported and skipped.
					reportError(" no = sign found, execution continues.", s, iLine);
					continue;
				} // line has information
			} // for..try
			catch (Exception e) {
				e.printStackTrace();
				// A bad value, e.g. a number that does not parse, is reported with its line, so
				// the report does not read as a completed batch.
				try {
					reportError(e.toString(), lines.get(iLine), iLine);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (progressLabel != null)
					progressLabel.setText("");
			} // catch
		} // for

		// Running off the end of the lines also returns -1, so callers treat it like exit.
		return -1;
	}

	private GamsStarter getGamsStarter() {
		return gamsStarter;
	}

	private RStarter getRStarter() {
		return RStarter;
	}

	public void setProgressLabel(AgpJLabel progressLabel) {
		this.progressLabel = progressLabel;
	}

	public void setAgpConsoleArea(AgpConsoleArea consoleArea) {
		this.agpConsoleArea = consoleArea;
	}

	public void setGamsStarter(GamsStarter gamsStarter) {
		this.gamsStarter = gamsStarter;
	}

	public void setRStarter(RStarter RStarter) {
		this.RStarter = RStarter;
	}

	private boolean onlyCompileAllowed = false;

	public void setOnlyCompileAllowed(boolean onlyCompileAllowed) {
		this.onlyCompileAllowed = onlyCompileAllowed;
	}

	/**
	 * Restores the GUI and component parser to the ini file from before the batch, then shows the
	 * panel of the curTask recorded there and enables the controls again.
	 */
	private void reset() {
		try {
			if (fr != null)
				fr.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.err.print(ioe.getMessage());
		}
		fr = null;
		gui.setIniFile(oldIniFile);
		this.gui.getComponentParser().setIniFile(oldIniFile);
		String taskName = gui.getIniFile().getProperty("curTask");
		gui.resetThreads();
		gui.setTaskPanel(taskName, false);
		gui.enableControls();
	}

	private BufferedReader fr;

	// switch to activate/deactivate the gdxdiff feature.
	private boolean performGdxdiff = false;
	/**
	 * Relative tolerance for gdxdiff, used in the command line and in the report text.
	 */
	private float gdxdiffRelEps = (float) 0.01;
	/**
	 * gdxFileName is the name from the gdxdiff line; gdxFile becomes the full path of the new
	 * result, and oldGdxFile the path of its copy in the output directory.
	 */
	private String gdxFile = null;
	private String gdxFileName = null;
	private String gdxdiffId = null;
	private String oldGdxFile = null;

	/**
	 * Parses comma-separated key=value pairs with lowercased keys. For example,
	 * "gdxfile=results,releps=0.05,id=r" sets the file "results", a tolerance of 0.05 and the id
	 * "r". Keys and values are not trimmed, so a pair written as "gdxfile = x" is not recognised.
	 */
	private void initializeGdxdiff(String setting) {
		this.performGdxdiff = true;
		this.oldGdxFile = null;
		for (String tok : setting.split(",")) {
			int index = tok.indexOf("=");
			// we only react on key/value pairs in setting here.
			if (index != -1) {
				String key = tok.substring(0, index).toLowerCase();
				String value = tok.substring(index + 1);
				if (key.equals("gdxfile"))
					this.gdxFile = this.gdxFileName = value;
				else if (key.equals("releps"))
					this.gdxdiffRelEps = Float.parseFloat(value);
				else if (key.equals("id"))
					this.gdxdiffId = value;
			}
		}
	}

	/**
	 * Called by every task line, so a comparison applies only to runs of the task that precedes
	 * the gdxdiff line.
	 */
	private void resetGdxDiff() {
		this.performGdxdiff = false;
		this.oldGdxFile = null;
	}

	/**
	 * Before a GAMS run, copies the task's current result file from the result directory into the
	 * output directory; after the run, executeGdxdiff compares the new file with this copy.
	 */
	private void prepareGdxdiff(ParsedTask newTask, int id) {
		if (!performGdxdiff)
			return;
		this.gdxFile = gdxFileName;
		// For example, "results" becomes "results.gdx"; a name that already ends in .gdx in any
		// case is kept.
		if (!this.gdxFile.toLowerCase().endsWith(".gdx"))
			this.gdxFile = this.gdxFile + ".gdx";

		// the old file (to be found in output dir);
		this.oldGdxFile = getGamsStarter().getOutputDir() + File.separator + gdxFile;
		// The starter is given this handler before the run.
		getGamsStarter().setBatchTaskHandler(this);
		// the new gdx file (to be found in recently prepared res dir)
		this.gdxFile = gui.getIniFile().getProperty("resDir") + File.separator + newTask.getResDir() + File.separator
				+ gdxFile;
		try {
			File sourceFile;
			File backupFile;
			sourceFile = new File(gdxFile);
			// With no earlier result there is nothing to copy, and executeGdxdiff later finds the
			// copy missing and returns an empty string.
			if (!sourceFile.exists())
				return;
			gdxFile = sourceFile.getCanonicalPath();
			backupFile = new File(oldGdxFile);
			oldGdxFile = backupFile.getCanonicalPath();
			// The copy uses 64000-byte buffers; an IOException during the copy leaves the method
			// without any message.
			InputStream fileIn = new FileInputStream(sourceFile);
			BufferedInputStream inStream = new BufferedInputStream(fileIn, 64000);
			FileOutputStream fileOut = new FileOutputStream(backupFile);
			BufferedOutputStream outStream = new BufferedOutputStream(fileOut, 64000);
			byte[] buf = new byte[64000];
			int len;
			while ((len = inStream.read(buf)) > 0) {
				outStream.write(buf, 0, len);
			}
			inStream.close();
			outStream.flush();
			outStream.close();
		} catch (IOException ioe) {
		}

	}

	/**
	 * Returns an HTML fragment with the differences. It returns an empty string for a non-zero
	 * return code, when no gdxdiff is active, or when either file is missing or the process cannot
	 * start.
	 */
	String executeGdxdiff(int id, int rc) {
		if (rc != 0)
			return "";
		if (!performGdxdiff)
			return "";
		// gdxdiff.exe is expected in the same directory as the GAMS engine.
		String gdxdiffPath = getGamsStarter().getGamsEngine().getParent() + File.separator + "gdxdiff.exe";
		String newFile = gdxFile;
		String oldFile = oldGdxFile;
		// For example, id 3 writes the differences to "diff_3.gdx" in the output directory.
		String diffFile = getGamsStarter().getOutputDir() + File.separator + "diff_" + id + ".gdx";
		// so we now have all file names for gdxdiff.exe.
		// finally, lets see if we can find the two files...
		try {
			if (!new File(newFile).exists())
				return "";
			if (!new File(oldFile).exists())
				return "";
		} catch (Exception e) {
		}

		// The new file is passed first and the old one second, followed by the tolerance and id
		// options.
		String[] command = { gdxdiffPath, newFile, oldFile, diffFile, "RelEps=" + this.gdxdiffRelEps,
				"ID=" + this.gdxdiffId };
		try {
			// The error stream is merged into the output, so a single read consumes everything the
			// process prints.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			try {
				// Reads the output away and waits until gdxdiff has ended before reading the diff file.
				p.getInputStream().readAllBytes();
				p.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return reportGdxdiffToHtml(diffFile);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Lists each symbol in the diff file with its record count, which gives the number of
	 * differences per symbol; the tolerance is shown as a percentage.
	 */
	private String reportGdxdiffToHtml(String fileName) {
		String gdxHtmlReportLines = "";
		String[] msg = new String[1];
		gdx myGdx = new gdx();
		myGdx.CreateD(".", msg);
		GdxFile gdxFile = new GdxFile(fileName, null, myGdx);
		// An empty diff file means no value differs by more than the tolerance.
		if (gdxFile.getSymbolNames().length == 0)
			gdxHtmlReportLines += "no diffs > " + gdxdiffRelEps * 100 + " %";
		else {

			for (String s : gdxFile.getSymbolNames()) {
				gdxHtmlReportLines += s + " # of diffs > " + gdxdiffRelEps * 100 + "% : "
						+ gdxFile.getRecordsForSymbolName(s) + "</BR>";
			}
		}
		return gdxHtmlReportLines;
	}
}
