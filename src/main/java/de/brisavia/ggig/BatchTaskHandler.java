/*
 * Runs a line-based batch script that switches tasks, applies settings and starts GAMS or R runs,
 * logging settings, comments, errors and gdxdiff results to an HTML report. The constructor seeds
 * a separate ini file with executable paths and a few flags. parseAndExecute then copies the GUI's
 * settings into that ini, removing the current project prefix, installs it in the GUI, reads the
 * whole script into memory and hands it to processLines. processLines walks the lines recursively:
 * each for loop and if block runs in a nested call that returns the index of its closing endfor or
 * endif, or -1 to end the whole batch. Macros, the current task, pending comments and the gdxdiff
 * fields are shared state across those calls, and reset puts the original ini back at the end.
 */
package de.brisavia.ggig;

import com.gams.api.gdx;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a batch file, applies its settings to the tasks and starts GAMS or R accordingly,
 * reporting the results to an HTML file.
 */
public class BatchTaskHandler {

	/**
	 * Receives the engine, directories, task and output dir from the batch lines and is passed to
	 * gui.startGams for every GAMS run.
	 */
	private GamsStarter gamsStarter;
	
	/**
	 * Must be supplied through setRStarter before a batch uses rscriptengine, workdir, scrdir or
	 * rrun lines, because those dereference it.
	 */
	private RStarter RStarter;
	
	/**
	 * Created once in the constructor and kept across batches; it collects errors, comments,
	 * settings and gdxdiff output.
	 */
	private TaskHTMLReporter taskHTMLReporter;
	
	/**
	 * Optional; reportError falls back to System.err when it is null. The gdxdiff methods write to
	 * it without a check, so it has to be set whenever gdxdiff is used.
	 */
	private AgpConsoleArea agpConsoleArea;
	
	/**
	 * The GUI's ini at construction time; reset installs it again once a batch ends.
	 */
	private AgpCapriIniFile oldIniFile;
	
	/**
	 * The ini the GUI works on while a batch runs, so batch settings do not end up in oldIniFile.
	 */
	private AgpCapriIniFile newIniFile;

	private GUI gui;
	
	/**
	 * Removes the GUI tab pane and builds newIniFile from oldIniFile: the executables named in
	 * defaultExes, scratchdir, useOnOff and inactiveSettingsToIncludeFile are copied, and
	 * curProject is blanked.
	 */
	BatchTaskHandler(GUI gui, GamsStarter gamsStarter) {
		this.gui = gui;
		oldIniFile = gui.getIniFile();
		setGamsStarter(gamsStarter);
		gui.getComponentParser().removeTabbedPane();
		taskHTMLReporter = new TaskHTMLReporter();
		// Must be present in the old ini, because split is called on the value directly. Each
		// comma-separated name that has a value is copied under its lowercased name, so
		// "gamsExe,RExe" gives keys gamsexe and rexe.
		String defaultExesString = oldIniFile.getProperty("defaultExes");
		Properties defaultExes = new Properties();
		for(String exe : defaultExesString.split(",")) {
			if (oldIniFile.getProperty(exe) != null) 
				defaultExes.put(exe.toLowerCase(), oldIniFile.getProperty(exe));
		}
		// Stored under camel-case scratchDir, which parseAndExecute later reads to choose where
		// the HTML report is opened.
		if (oldIniFile.getProperty("scratchdir") != null) 
			defaultExes.put("scratchDir", oldIniFile.getProperty("scratchdir"));
		// An empty curProject keeps later task-specific keys free of a project prefix.
		newIniFile = new AgpCapriIniFile();
		newIniFile.setProperty("curProject", "");
		for(Object key : defaultExes.keySet())
			newIniFile.put(key, defaultExes.get(key));
		if (oldIniFile.getProperty("useOnOff") != null) 
			newIniFile.put("useOnOff", oldIniFile.getProperty("useOnOff"));
		if (oldIniFile.getProperty("inactiveSettingsToIncludeFile") != null) 
			newIniFile.put("inactiveSettingsToIncludeFile", oldIniFile.getProperty("inactiveSettingsToIncludeFile"));
		
		// set engines
		String gamsExe = newIniFile.getProperty("gamsExe");
		if (gamsExe != null) {
			newIniFile.setProperty("gamsExe", gamsExe);
			// The directory is the exe path with "gams.exe" cut out. For example, a path ending in
			// "\gams\gams.exe" gives a path ending in "\gams\". The replace is case-sensitive, so
			// a path spelled "GAMS.EXE" is left unchanged.
			newIniFile.setProperty("gamsDir", gamsExe.replace("gams.exe", ""));
			taskHTMLReporter.setGamsIDE(gamsExe.replace("gams.exe", "gamside.exe"));
			gamsStarter.setGamsEngine(gamsExe);
		}
	}
	
	/**
	 * Line numbers in the message are 1-based: iLine 4 with message m gives "Error in line #5
	 * (<line>) : m". The message always goes to the HTML report as well as the console.
	 */
	private void reportError(String s, String line, int iLine) throws IOException {
		String errMsg = "Error in line #" +  (iLine + 1) + " (" + line + ") : " + s;
		if (agpConsoleArea != null) {
			agpConsoleArea.newLineOnConsole(errMsg + "\n");
		} else 
			System.err.println(errMsg);
		taskHTMLReporter.addError(errMsg);
	}
	
	public TaskHTMLReporter getHTMLReporter() {
		return taskHTMLReporter;
	}

	public void setEditorCall(String editor) {
		taskHTMLReporter.setEditorCall(editor);
	}
	
	/**
	 * volatile because stop may be called from another thread. processLines checks it before each
	 * line and after each execute.
	 */
	private volatile boolean stopSignal = false;
	
	/**
	 * Cleared after every processed setting line and when an exception ends the batch.
	 */
	private AgpJLabel progressLabel;

	/**
	 * Keys are lowercased. The map is recreated in parseAndExecute, filled by macro lines and
	 * overwritten by the variable of each for loop.
	 */
	private HashMap<String,String> macros;

	/**
	 * Kept as a field so reset can close the reader if reading failed part way.
	 */
	private BufferedReader fr;

	private String outputDir;
	
	/**
	 * The GUI's command-line arguments. replacebatchargument maps %1..%4 to indices 3..6.
	 */
	private String[] args;
	
	/**
	 * The run in progress is allowed to finish; processLines stops before the next line or after
	 * the current execute.
	 */
	public synchronized void stop() {
		stopSignal = true;
	}
	
	/**
	 * Sets the same stop flag as stop and also tells the GUI to stop GAMS.
	 */
	public synchronized void stopImmediately() {
		stopSignal = true;
		gui.stopGams();
	}

	/**
	 * Does not set stopSignal, so the batch goes on with the next line after GAMS has been told to
	 * stop.
	 */
	public synchronized void stopGams() {
		gui.stopGams(false);
	}
	
	/**
	 * Splits at the first space into a lowercased name and a value. For example, "year 2030"
	 * stores year→"2030", while "flag" alone stores flag→"".
	 */
	private void addMacro(String setting) {
		setting = setting.trim();
		int pos = setting.indexOf(" ");
		if (pos > -1) {
			String key   = setting.substring(0, pos);
			String value = setting.substring(pos).trim();
			this.macros.put(key.toLowerCase(), value);
		} else {
			this.macros.put(setting.toLowerCase(), "");
		}
	}

	/**
	 * Replaces %key% tokens, looking first in macros, then in the ini key "<task>.<key>", then in
	 * the value of the GUI component of that name. Once a value has been inserted, index moves
	 * past it, so % signs inside a value are never expanded again.
	 */
	private String processMacros(String s) {
		// A line needs at least two % signs to be scanned at all.
		if (s == null || !s.toLowerCase().matches(".*%.*%.*")) return s;
		for (int index = 0; index<s.length(); index++) {
			if (s.charAt(index) == '%') {
				int nextPercent = s.substring(index + 1).indexOf("%");
				// With no closing %, this % is skipped and the scan moves on.
				if (nextPercent == -1) continue;
					String key = s.substring(index + 1 , index + nextPercent + 1);
					String replace = this.macros.get(key.toLowerCase());
					// The ini and component lookups are used only once a task line has set pt.
					if (replace == null && pt != null && pt.getName() != null)
						replace = newIniFile.getProperty(pt.getName() + "." + key.toLowerCase());
					if (replace == null && pt != null) {
						ParsedComponent pc = gui.getComponentParser().getComponent(key.toLowerCase());
						if (pc != null)
							replace = pc.getValue();
					}
					if (replace != null) {
						// If "_fstr<digit>" follows the token, only the first <digit> characters
						// of the value are kept, and the text after the digit, with & and quotes
						// removed, replaces the rest of the line. For example, year=2030 with
						// "x=%year% _fstr2&\"ab\"" gives "x=20ab".
						if (s.substring(index + nextPercent + 2 ).trim().length() > 0) {
							if (s.substring(index + nextPercent + 2).trim().toLowerCase().startsWith("_fstr")) {
								// Only one digit is read, so the kept length is 0..9. If the value
								// is not longer than that, the line stays unchanged.
								int chari = Integer.valueOf(s.substring(index + nextPercent + 2).trim().substring(5,6));
								String toadd = s.substring(index + nextPercent + 2).trim().substring(6).replace("&","").replace("\"", "");
								if (chari < replace.length()) {
									s = s.substring(0,index) + replace.substring(0,chari) + toadd;
									index += (replace.substring(0,chari).length()-1);
								}
							} else {
								s = s.substring(0,index) + replace + s.substring(index + nextPercent + 2);
								index += (replace.length()-1);
							}
						} else {
							s = s.substring(0,index) + replace + s.substring(index + nextPercent + 2);
							index += (replace.length()-1);
						}
					} else {
						// no replace was found, go for next %
						index += nextPercent;
					}
				}
		}
		return s;
	}

	
	/**
	 * Saves the GUI settings, builds the batch ini, opens the HTML report, runs the script and
	 * then restores the GUI through reset.
	 */
	public void parseAndExecute(String fileName) {
		gui.getComponentParser().storeSettings(false);
		Enumeration<?> keys = oldIniFile.propertyNames();
		String curProject = oldIniFile.getProperty("curProject");
		// from skips the project name plus its dot.
		int from = -1;
		if(curProject != null)
			from = curProject.length() + 1; // there is like "project1." before the title
		while(keys.hasMoreElements()) {
			String oldKey = keys.nextElement().toString();
			String setting = oldIniFile.getProperty(oldKey);
			// Keys prefixed with "<curProject>." are stored without the prefix, so with project
			// p1, "p1.scenario" becomes "scenario". If both forms exist, whichever the enumeration
			// yields last wins.
			if(curProject == null || !oldKey.startsWith(curProject + ".")) {
				newIniFile.put(oldKey, setting);
			} else {
				newIniFile.put(oldKey.substring(from), setting);
			}
		}
		newIniFile.cleanUpTasksInIniFile(gui);
		newIniFile.setProperty("curProject", "");
		newIniFile.ensureDefaults();
		// The new ini is installed in both parsers and in the GUI before controls are disabled, so
		// every later lookup during the batch reads batch values.
		gui.getComponentParser().setIniFile(newIniFile);
		gui.getTaskParser().setIniFile(newIniFile);
		gui.setIniFile(newIniFile);
		gui.ensureDefaults();

		gui.disableControls();
		gui.resetThreads();
		// Task-specific settings are stored under "<task>.<title>" keys, which the execute path
		// and updateComponents rely on.
		newIniFile.put("specificSettingsPerTask", "ON");
		macros = new HashMap<String,String>();
		args = gui.getArgs();
		
		String scrDir = newIniFile.getProperty("scratchDir");
		File dir = null;
		// The report is opened only if none is open yet. It goes under scratchDir when that
		// directory exists, otherwise relative to "".
		if(!taskHTMLReporter.HTMLforBatchisOpen()) {
			if(scrDir != null && new File(scrDir).exists())
				dir = taskHTMLReporter.openHtml(scrDir, fileName);
			else
				dir = taskHTMLReporter.openHtml("", fileName);
		}
		gui.setTaskHTMLReporter(taskHTMLReporter);
		// dir stays null when a report was already open, and outputDir then keeps its earlier
		// value.
		if(dir != null) {
			outputDir = dir.getAbsolutePath();
			newIniFile.put("batchOutputDir", dir.getName());
			this.getGamsStarter().setOutputDir(outputDir);
		}
		// The whole file is read first, so loops and if blocks can revisit lines by index.
		Vector<String> lines = new Vector<String>();
		try {
			fr = new BufferedReader(new FileReader(fileName));
			String line;


			while((line = fr.readLine())!=null) {
				lines.add(line);
			}
			fr.close();
			// The return value is ignored at top level: -1 means either end of file or an early
			// stop.
			processLines(lines, 0, fileName);
			if(taskHTMLReporter != null)
				taskHTMLReporter.generateHTMLFooter();
			if(agpConsoleArea != null) {
				agpConsoleArea.newLineOnConsole("title ");
				agpConsoleArea.newLineOnConsole("Output can be found at "
					+ taskHTMLReporter.htmlFile);
			}
			// reset runs on both the normal path and the exception path, but the GUI's reporter is
			// cleared only on the normal path.
			this.reset();
			gui.setTaskHTMLReporter(null);
		} catch (Exception e) {
			e.printStackTrace();
			this.reset();
		} 
	}
	
	/**
	 * Incremented for each started run. prepareGdxdiff reads it before the increment, so a run and
	 * its diff file share the same number.
	 */
	private int id = 0;
	/**
	 * One-shot flag set by callFromIfStructure so that the next processLines frame treats the if
	 * line it starts on as its own.
	 */
	private boolean ifFrameStart = false;
	/**
	 * The current task. It stays null until a task line matches a known task, and lines that need
	 * a task report "No task defined" until then.
	 */
	private ParsedTask pt = null;
	/**
	 * Collected comment lines; null while no comment block is open.
	 */
	private ArrayList<String> comments = null;
	
	/**
	 * splits[0] is the left side of "=" and splits[1] is a list of alternatives separated by
	 * backslashes outside quotes. Case and surrounding spaces are ignored. For example, "if ref =
	 * base\ref" is true.
	 */
	private boolean testIf(String[] splits) {
		String test1 = splits[0].trim().toLowerCase();
		// The lookahead accepts a backslash only when an even number of quotes follows it up to
		// the end of the line. Quotes are not stripped before comparing.
		String[] tests = splits[1].split("\\\\(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for(String test2 : tests) {
			if(test1.equals(test2.trim().toLowerCase())) 
				return true;							
		}
		return false;
	}
	
	/**
	 * newComment flushes any open block and starts a new one. singleComment writes the collected
	 * lines at once and closes the block.
	 */
	private void addComment(String s, boolean newComment, boolean singleComment) throws IOException {
		if(newComment) {
			if(comments != null) taskHTMLReporter.addComments(comments.toArray(new String[0]));
			comments = new ArrayList<String>();
		}
		if(s != null) comments.add(s);
		if(singleComment) {
			taskHTMLReporter.addComments(comments.toArray(new String[0]));
			comments = null;
		}
	}
	
	private int processLines(Vector<String> lines, int from, String fileName) {
		return processLines(lines, from, fileName, true);
	}
	
	/**
	 * Marks the next frame as owning the if at position from, so it reads the condition instead of
	 * opening yet another frame.
	 */
	private int callFromIfStructure(Vector<String> lines, int from, String fileName, boolean proceed) {
		ifFrameStart = true;
		return processLines(lines, from, fileName, proceed);
	}
	
	/**
	 * Processes lines from index from. It returns the index of the endfor or endif that closes
	 * this frame, or -1 for end of file, exit, stop, an execute error or an exception. Every
	 * caller returns at once on -1, so -1 unwinds all frames.
	 */
	private int processLines(Vector<String> lines, int from, String fileName, boolean proceed) {
		boolean ownsIf = ifFrameStart;
		ifFrameStart = false;
		if(!proceed && from == 0 && !ownsIf) return -1;
		// ontext marks lines being skipped. ifIsActive is set once this frame owns an if, ifIsTrue
		// says whether the current branch runs, and ifWasTrue says whether any branch so far has
		// run.
		boolean ontext = false;
		boolean ifIsTrue = false;
		boolean ifIsActive = false;
		boolean ifWasTrue = false;
		int nextLine = -1;
		int iLine = from;
		try {
			for(iLine=from; iLine < lines.size(); iLine++) {
				if(stopSignal) break;
				String s = lines.get(iLine);
				
				// nextLine holds the index a nested call returned, so lines up to it are not
				// handled twice by this frame.
				if(iLine > nextLine) {
				// skip lines already processed by a nested call
					s = processMacros(s);
					if(s.isEmpty()) continue;
					
					if(s.trim().isEmpty()) 	continue;
					// ontext and offtext are honoured even inside a branch that is not taken.
					if (s.trim().toLowerCase().equals("ontext"))
						ontext = true;
					else if (s.trim().toLowerCase().equals("offtext"))
						ontext = false;
					else if(ontext) 
						continue;
					else if(s.trim().toLowerCase().equals("exit")) {
						return -1;
					} else if(s.trim().toLowerCase().startsWith("for ") &&
							((ifIsActive && ifIsTrue) || !ifIsActive)) {
						String[] splits = s.trim().substring(4).split("=",2);
						if(splits.length == 2) {
							String macro = splits[0].trim();
							String[] loopElements;
							if(!splits[1].contains("\\")) {
								// Only "lo,hi" with digits counts as a range: "2020,2022" gives
								// 2020, 2021 and 2022. If hi is below lo-1, the array size is
								// negative, the array creation throws and the catch below ends the
								// batch.
								Pattern pattern = Pattern.compile("^\\d+(?:,\\d+)$");
								Matcher matcher = pattern.matcher(splits[1].trim());
								if(matcher.matches()) {
									String lo = splits[1].split(",")[0];
									String hi = splits[1].split(",")[1];
									int loInt = Integer.parseInt(lo.trim());
									int hiInt = Integer.parseInt(hi.trim());
									loopElements = new String[hiInt-loInt+1];
									int j=0;
									for(Integer i = loInt; i <= hiInt; i++)
										loopElements[j++] = i.toString();
										
								} else
									loopElements = new String[]{splits[1]};
							} else 
								loopElements = splits[1].split("\\\\(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
							// The body is run once per element with the loop macro set. Each
							// nested call returns the index of the matching endfor, and after the
							// loop the macro keeps the last element.
							for(String ele : loopElements) {
								macros.put(macro.toLowerCase(), ele.trim());
								nextLine = processLines(lines, iLine+1, fileName, proceed);
								if(nextLine == -1) return nextLine;
							}
							// Lines up to the endfor returned in nextLine are then skipped, so
							// execution resumes after it.
							continue;
						} else {
							reportError("illegal 'for' statement, equal sign missing", s, iLine);
						}
					} else if(s.trim().toLowerCase().equals("endfor") &&
							((ifIsActive && ifIsTrue) || !ifIsActive)) {
						// Pending comments are flushed here so the next loop pass starts a fresh
						// block.
						if(comments != null) {
							taskHTMLReporter.addComments(comments.toArray(new String[0]));
							comments = null;
						}
						return iLine;
					} else if(s.trim().toLowerCase().startsWith("if ")) {
						String[] splits = s.trim().substring(3).split("=",2);
						if(splits.length != 2) {
							reportError("illegal 'if' statement, equal sign missing", s, iLine);
						} else {
							// An if found at the start position of a frame opened for that if
							// belongs to this frame and sets its branch state. Any other if opens
							// a nested frame starting at that same line, so every if block gets
							// its own state. The nested frame only executes when this frame's
							// current branch is active.
							if(iLine == from && ownsIf) {
								ifIsActive = true;
								ifIsTrue = testIf(splits);
								ifWasTrue = ifIsTrue;
							} else {
								// The nested frame still parses its lines when it may not proceed,
								// so it can find its matching endif, but it runs nothing.
								boolean proceedNext = ((!ifIsActive || (ifIsActive && ifIsTrue)) && proceed);
								nextLine = callFromIfStructure(lines, iLine, fileName, proceedNext);
								if(nextLine == -1) return nextLine; // call would send back only on return or exit
							}
						}
					} else if(s.trim().toLowerCase().startsWith("elseif")) {
						if(!ifIsActive) {
							reportError("elseif statement without if", s, iLine);
						} else {
							// Once any branch has been taken, every later elseif is false without
							// being tested.
							if(ifWasTrue) {
								ifIsTrue = false;
							} else {
								String[] splits = s.trim().substring(6).split("=",2);
								if(splits.length != 2) {
									reportError("illegal 'elseif' statement, equal sign missing", s, iLine);
								} else {
									ifIsTrue = testIf(splits);									
									ifWasTrue = ifIsTrue; // if became active now
								}
							}
						}
					} else if(s.trim().toLowerCase().equals("else")) {
						if(!ifIsActive) {
							reportError("else statement without if", s, iLine);
						} else {
							// else runs only when no earlier if or elseif branch was true.
							ifIsTrue = !ifWasTrue;
						}
					} else if(s.trim().toLowerCase().equals("endif")) {
						// Every if has its own frame, so endif always closes the current frame and
						// hands its index back to the caller.
						return iLine;
					} else if(((!ifIsActive || ifIsTrue) && proceed)) {
						// "*----" opens a comment block. Later "*" lines are added only while a
						// block is open, and a bare "*" is dropped.
						if(s.startsWith("*----")) {
							addComment(null, true, false);
						}
						else if(s.startsWith("*")) {
							if(comments != null && s.trim().length() > 1)
								comments.add(s.substring(1));
						} else if(s.trim().startsWith("<") && s.endsWith(">")) {
							addComment(s, true, true);
						} else if (s.trim().toLowerCase().equals("startparallel")) {
							gui.startParallel();
						} else if (s.trim().toLowerCase().equals("collectparallel")) {
							boolean stopOnError = true;
							gui.collectParallel(stopOnError);
						} else if(!s.contains("=")) {
							reportError(
									" no = sign found, execution continues.", s, iLine);
						} else 
						// handle new setting from batch
						{
							// An open comment block is written before the setting, so it appears
							// ahead of the settings in the report.
							if(comments != null) {
								taskHTMLReporter.addComments(comments.toArray(new String[0]));
								comments = null;
							}
							String[] splits = s.split("=",2);
							if(splits.length != 2) {
								reportError("no keyword before = sign, or no value after", s, iLine);
							} else { 
								// keyWord drops every space, keyWordReadable only shortens runs of
								// spaces. In setting, runs of two or more spaces between word
								// characters become one space.
								String keyWord = splits[0].trim().replace(" ", "").toLowerCase();
								String keyWordReadable = splits[0].trim().replaceAll(" +", " ").toLowerCase();
								String setting = splits[1].replaceAll("\\b\\s{2,}\\b", " ").trim();
								// Directory placeholders are replaced first, then batch arguments.
								setting = gui.getIniFile()
										.replaceDirs(setting);
								// batch arguments
								setting = replacebatchargument(setting, iLine, s);
								// user lines are accepted and ignored.
								if (keyWord.toLowerCase().equals("user")) {
									; // do nothing
								} else if (keyWord.toLowerCase().equals("macro")) {
									this.addMacro(setting);
								} else if (keyWord.toLowerCase().equals("batchname")) {
									gui.getIniFile().setProperty("batchname", setting);
								} else if (keyWord.toLowerCase().equals("hidesettings")) {
									this.getHTMLReporter().setHideSettings(setting);
								} else if (keyWord.toLowerCase().equals("rscriptengine") ||
										keyWord.toLowerCase().equals("rscriptexe")) {
									// RDir is the path with "RScript.exe" cut out, case-sensitive.
									// RExe stores the canonical path of the engine file.
									File RExe = new File(setting);
									if (!RExe.canRead()) {
										reportError("Setting for R engine '" + setting
												+ "' does not point to executable file", s, iLine  );
										continue;
									} else {
										gui.getIniFile().setProperty(
												"RDir",setting.replace(
												"RScript.exe", ""));	
										this.getRStarter().setREngine(setting);
										gui.getIniFile().setProperty(
												"RExe", this.getRStarter().getREngine().getCanonicalPath());
									}
								} else if (keyWord.toLowerCase().equals("gamsengine") ||
										keyWord.toLowerCase().equals("gamsexe")) {
									// The IDE path is built from the lowercased setting, while
									// gamsDir and the engine use the setting as written.
									File gamsExe = new File(setting);
									if (!gamsExe.canRead()) {
										reportError("Setting for gams engine '" + setting
												+ "' does not point to executable file", s, iLine );
										continue;
									} else {
										gui.getIniFile().setProperty(
												"gamsDir",setting.replace(
												"gams.exe", ""));	
										this.getHTMLReporter().setGamsIDE(
												setting.toLowerCase().replace("gams.exe", "gamside.exe"));
										this.getGamsStarter().setGamsEngine(setting);
										gui.getIniFile().setProperty(
												"gamsExe", this.getGamsStarter().getGamsEngine().getCanonicalPath());
									}
								} else if (keyWord.toLowerCase().equals("gamsoptions")) {
									// KILL clears all options. Any other value is appended after a
									// space, so "" followed by "lo=3" gives " lo=3".
									if (setting.toUpperCase().equals("KILL")) {
										this.getGamsStarter().cleanOptions();
										gui.getIniFile().setProperty("gamsOptions", "");
									} else {
										String gamsOptions = gui.getIniFile().getProperty("gamsOptions", "");
										gui.getIniFile().setProperty("gamsOptions", gamsOptions + " " + setting);
									}
								} else if (keyWord.toLowerCase().equals("workdir")) {
									// The canonical path goes to both starters and is stored as
									// modelDir.
									File workDir = new File(setting);
									if (!workDir.exists()) {
										reportError("Working directory '"
												+ setting
												+ "' not existing", s, iLine);
										continue;
									} else if (!workDir.isDirectory()) {
										reportError("Setting for working directory '"
												+ setting
												+ "' does not point to directory", s, iLine);
										continue;
									} else {
										this.getGamsStarter().setWorkDir(
												workDir.getCanonicalPath());
										this.getRStarter().setWorkDir(
												workDir.getCanonicalPath());
										gui.getIniFile().setProperty(
												"modelDir",
												workDir.getCanonicalPath());
									}
								} else if (keyWord.toLowerCase().equals("scrdir")) {
									File scrDir = new File(setting);
									if (!scrDir.exists()) {
										reportError("Scratch directory '"
												+ setting
												+ "' not existing", s, iLine);
										continue;
									} else if (!scrDir.isDirectory()) {
										reportError("Setting for scratch directory '"
												+ setting
												+ "' does not point to directory", s, iLine);
										continue;
									} else {
										this.getGamsStarter().setScrDir(
												scrDir.getCanonicalPath());
										this.getRStarter().setScrDir(
												scrDir.getCanonicalPath());
										gui.getIniFile().setProperty(
												"scratchDir",
												scrDir.getCanonicalPath());
									}
								} else if (keyWord.toLowerCase().equals("numberofprocessors")) {
									// A value that is not an integer throws here, and the catch
									// below ends the batch with the error reported.
									this.getGamsStarter().setNumberOfProcessors(Integer.parseInt(setting));
									gui.getIniFile().setProperty("numberofprocessors", setting);
								} else if (keyWord.toLowerCase().equals("processorspeedrelative")) {
									this.getGamsStarter().setProcessorSpeedRelative(Integer.parseInt(setting));
									gui.getIniFile().setProperty("processorspeedrelative",setting);
								} else if (keyWord.toLowerCase().equals("outputdir")) {
									String test = this.getGamsStarter().getOutputDir();
									if(test == null) test = "";
									// A new report is opened only when the directory differs from
									// the GAMS starter's current output dir.
									if(!test.equals(setting)) {
										File dir = taskHTMLReporter.openHtml(setting, fileName);
										outputDir = dir.getAbsolutePath();
										newIniFile.put("batchOutputDir", dir.getName());
										this.getGamsStarter().setOutputDir(outputDir);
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
									taskHTMLReporter.openWriter();									
									this.resetGdxDiff();
									pt = null;
									setting = setting.trim().replace(" ", "").toLowerCase();
									for(String taskName : gui.getTaskParser().getMyTasks()) {
										// Names are matched ignoring spaces and case. Each
										// component assigned to the task, or to "all", is
										// registered with pt, so later keywords can be checked
										// with comprisesComponent.
										if(taskName.trim().replace(" ", "").toLowerCase().equals(setting)) {
											pt = gui.getTaskParser().getTask(taskName);
											gui.getIniFile().setProperty("curTask", taskName);
											gamsStarter.setcurSId(0);
											ParsedWorkstep pw = gui.getTaskParser().getWorkstepForTask(setting);
											if(pw != null) gui.getIniFile()
												.setProperty("curWorkstep", pw.getName());
											gui.setCurrentTask(pt.getName());
											if(keyWord.toLowerCase().equals("task"))
												gui.getComponentParser()
														.buildComponents(taskName, Color.black, false, false, true);
											else 
												gui.getComponentParser()
														.buildComponents(taskName, Color.black, false, true, false);
											for(ParsedComponent pc : gui.getComponentParser().getMyComponents()) {
												if(!pc.getTasks().contains(taskName) && !pc.getTasks().contains("all"))
													continue;
												String keyWordGUI = pc.getTitle().trim().replace(" ", "").toLowerCase();
												pt.addComponent(keyWordGUI);
											}
										}
									}
									// pt stays null, so the following settings report "No task
									// defined" until a valid task line appears.
									if(pt == null) {
										reportError("Task '" + setting + "' unkown in ", s, iLine);
										continue;
									}
								} else if (keyWord.toLowerCase().equals("timer")) {
									Calendar now = Calendar.getInstance();							
									Calendar later = Calendar.getInstance();							
									// "HH:mm" is moved to today's date. For example, at 10:15 a
									// setting of "10:45" waits 30 minutes, while a time already
									// passed gives a negative count and no wait.
									later.setTime(new SimpleDateFormat("HH:mm").parse(setting));
									later.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
									later.set(Calendar.MONTH, now.get(Calendar.MONTH));
									later.set(Calendar.YEAR, now.get(Calendar.YEAR));
									long diffInMinutes = ((later.getTimeInMillis() - now.getTimeInMillis())
											/60000);
									if(agpConsoleArea != null) 
										agpConsoleArea.newLineOnConsole(" waiting for " + diffInMinutes +
											" minutes until " + setting);
									Thread.sleep(Math.max(0, later.getTimeInMillis()-now.getTimeInMillis()));
								} else if (pt == null) {
									reportError("No task defined ", s, iLine);
								} else if (keyWord.toLowerCase().equals("execute")) {
									if(agpConsoleArea != null)
										agpConsoleArea.newLineOnConsole("timer");
									// Rebuilds the GUI components of the current task before the
									// run, so the stored per-task values are applied.
									this.updateComponents();
									setting = setting.toLowerCase();
									if (setting.equals("gamscompile") ||
											setting.equals("rrun") ||
											setting.equals("gamsrun") ||
											setting.equals("gamstestcompile") || 
											setting.equals("gamstestrun")) {
										if(setting.equals("rrun")) 
											RStarter.setTask(pt.getName());
										else
											gamsStarter.setTask(pt.getName());
										// With onlyCompileAllowed, gamsrun and gamstestrun are run
										// as compiles, and rrun is started in compile mode.
										if (setting.equals("gamscompile") || 
												(setting.equals("gamsrun") && this.onlyCompileAllowed)) {
											gui.startGams("compile", agpConsoleArea, gamsStarter, id++);
										} else if (setting.equals("gamsrun")) {
											// The baseline gdx copy is prepared with the id this
											// run is about to receive.
											prepareGdxdiff(this.pt, id);
											gui.startGams("run", agpConsoleArea, gamsStarter, id++);
										} else if (setting.equals("rrun") & !this.onlyCompileAllowed) {
											gui.startR("run", agpConsoleArea, RStarter, id++);
										} else if (setting.equals("rrun") & this.onlyCompileAllowed) {
											gui.startR("compile", agpConsoleArea, RStarter, id++);
										} else if (setting.equals("gamstestcompile") ||  
												(setting.equals("gamstestrun") && this.onlyCompileAllowed)) {
											runTests("gams", "compile");
										} else if (setting.equals("gamstestrun")) {
											runTests("gams", "run");
										} else {
											reportError("Error", s, iLine);
											return -1;
										}
										// Clearing batchname and the report's settings lets the
										// next execute start with a fresh label and settings list.
										gui.getIniFile().setProperty("batchname", "");
										this.getHTMLReporter().clearSettings();
										if (stopSignal) {
											reportError("User stop signal received", s, iLine);
											return -1;
										}
									} else {
										reportError("illegal setting '" + setting + "' for execute", s, iLine);
										continue;
									}
								} else if (!pt.comprisesComponent(keyWord)) {
									reportError("Property '" + keyWord
										+ "' \n is not registered with current task '" +
										this.pt.getName() + "'\n", s, iLine);
								} else {
									ParsedComponent pc = gui.getComponentParser().getComponent(keyWord);
									
									if (pc != null) {
										// Dependencies are checked before the value is set.
										// checkAndSetValue returns the rejected value, or null
										// when the value was accepted.
										pc.processCheck(pc.checkDependencies(
												gui.getComponentParser()));
										this.getHTMLReporter().addSetting(keyWordReadable, setting);
										String test = pc.checkAndSetValue(setting);
										if (test != null) {
											reportError("Setting " + test	+
													" is not a correct option for '" + pc.getTitle() + "'\n", s, iLine);
										} else {
											// valid value, store it for the current task
											gui.getIniFile()
											.setProperty(pt.getName() + "." + pc.getTitle(), pc.getValue());
											// The property change lets the component parser react
											// to the new value as if it had been entered in the
											// GUI.
											gui.getComponentParser().propertyChange(new PropertyChangeEvent(this, pc.getTitle(), "", pc.getValue()));
										}
									} else {
											System.out.println("component " +
													keyWord + " could not be generated");
									}

								}
							}
							if (progressLabel != null) {
								progressLabel.setText("");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A bad value, e.g. a number that does not parse, ends the batch. It is reported with
			// its line, so the report does not read as a completed batch.
			try {
				reportError(e.toString(), lines.get(iLine), iLine);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (progressLabel != null) {
				progressLabel.setText("");
			}
		}
		// Reached at end of file or after an exception; both end the batch for every caller.
		return -1;
	}
	
	/**
	 * Makes one GAMS call per test variation of each component of the current task. A checkbox is
	 * toggled once, a singlelist without a test style runs every option except the current one
	 * (options "a,b,c" with "b" run a and c), and any other component runs its test style value.
	 * Components styled test=false are skipped.
	 */
	private void runTests(String executable, String mode) {
		String oldIsActive = newIniFile.getProperty("inactiveSettingsToIncludeFile");
		// Forced to true during the tests and restored afterwards only when it had a value before.
		newIniFile.setProperty("inactiveSettingsToIncludeFile", "true");
		// The local pt is the GUI's current task, while runTest builds its keys from the field pt.
		ParsedTask pt = gui.getCurrentTask();
		gui.setCurrentTask(pt.getName());
		for(ParsedComponent pc : gui.getComponentParser().getMyComponents()) {
			if(pt.comprisesComponent(pc.getTitle().trim().replace(" ", "").toLowerCase())) {
				if(pc.getStyle("test") != null && pc.getStyle("test", true).equals("false"))
					continue;
				if(pc.getValue() == null) continue;
				String curValue = pc.getValue().toLowerCase(); 
				if(pc.getType().toLowerCase().equals("checkbox")) {
					// toggle the current value
					if(curValue.equals("on")) pc.setValue("off");
					else if(curValue.equals("off")) pc.setValue("on");
					else if(curValue.equals("false")) pc.setValue("true");
					else pc.setValue("false");
					runTest(executable, mode, pc, pc.getValue());
				} else if (pc.getType().toLowerCase().equals("singlelist") && pc.getStyle("test") == null) {
					for (String opt : pc.getOptionString().split(",")) {
						if(!opt.toLowerCase().equals(curValue)) {
							runTest(executable, mode, pc, opt);
						}
					}
				}
				else if(pc.getStyle("test") != null) {
					runTest(executable, mode, pc, pc.getStyle("test"));
				}
				// The value is restored in its lowercased form.
				pc.setValue(curValue);
			}
		}
		if(oldIsActive != null) newIniFile.setProperty("inactiveSettingsToIncludeFile", oldIsActive);
	}
	
	/**
	 * Labels the run "title=value" through batchname and stores the value as a task-specific
	 * setting. Only the "gams" executable starts a run.
	 */
	private void runTest(String executable, String mode, ParsedComponent pc, String opt) {
		pc.setValue(opt);
		gui.getIniFile().setProperty("batchname", pc.getTitle() + "=" + pc.getValue());
		gui.getIniFile().setProperty(this.pt.getName() + "." + pc.getTitle(), pc.getValue());
		if(executable.equals("gams")) {
			if (mode.equals("run")) prepareGdxdiff(this.pt, id);
			gui.startGams(mode, agpConsoleArea, gamsStarter, id++);
		}
	}

	/**
	 * %1..%4 become args[3]..args[6] when those exist, and the whole setting is trimmed and
	 * lowercased with each replacement. With five arguments, %1 and %2 are replaced and %3 stays
	 * as written.
	 */
	private String replacebatchargument(String setting, int iLine, String s)  {
		if(args == null) return setting;
		if (setting.contains("%1") || setting.contains("%2") ||
				setting.contains("%3") || setting.contains("%4")) {
			if(args.length > 3) 
				setting = setting.trim().replace("%1", args[3].trim()).toLowerCase();
			if(args.length > 4) 
				setting = setting.trim().replace("%2", args[4].trim()).toLowerCase();
			if(args.length > 5) 
				setting = setting.trim().replace("%3", args[5].trim()).toLowerCase();
			if(args.length > 6) 
				setting = setting.trim().replace("%4", args[6].trim()).toLowerCase();
		}
		return setting;
	}
	
	/**
	 * Rebuilds the components of the task named by curTask while keeping its "<task>.<title>"
	 * values. Unprefixed title keys are removed, the prefixed ones are saved, the components are
	 * rebuilt, and the saved values are set and stored again.
	 */
	private void updateComponents() {
		String taskName = newIniFile.getProperty("curTask");
		pt = gui.getTaskParser().getTask(taskName);
		newIniFile.setProperty("specificSettingsPerTask", "ON");
		HashMap<String,String> copy = new HashMap<String,String>();
		for (ParsedComponent pc :gui.getComponentParser().getMyComponents()) {
			newIniFile.remove(pc.getTitle());
			String setting = newIniFile.getProperty(pt.getName() + "." + pc.getTitle());
			if (setting != null) copy.put(pt.getName() + "." + pc.getTitle(), setting);
		}
		boolean lastTabVisible = true;
		gui.getComponentParser().buildComponents(pt.getName(), Color.black, false, true, false);
		for(ParsedComponent pc : gui.getComponentParser().getMyComponents()) {
			pc.processCheck(pc.checkDependencies(gui.getComponentParser()));
			// A tab's visibility applies to the components after it until the next tab. Those
			// under a hidden tab are hidden and marked noOutputIfInvisible.
			if(pc.getType().equals("tab")) {
				lastTabVisible = pc.getMyComponent().isVisible();
			} else if(lastTabVisible == false) {
				pc.addStyle("noOutputIfInvisible", "true");
				pc.getMyComponent().setVisible(lastTabVisible);
			}
			String setting = copy.get(pt.getName() + "." +pc.getTitle());
			if (setting != null) {
				pc.checkAndSetValue(setting);
				newIniFile.put(pt.getName() + "." + pc.getTitle(), setting);
			}
		}
	}

	private GamsStarter getGamsStarter() {
		return this.gamsStarter;
	}

	private RStarter getRStarter() {
		return this.RStarter;
	}
	
	public void setProgressLabel(AgpJLabel progressLabel) {
		this.progressLabel = progressLabel;
	}

	public void setAgpConsoleArea(AgpConsoleArea agpConsoleArea2) {
		agpConsoleArea = agpConsoleArea2;
	}
	
	public void setGamsStarter(GamsStarter gamsStarter) {
		this.gamsStarter = gamsStarter;
	}

	public void setRStarter(RStarter RStarter) {
		this.RStarter = RStarter;
	}
	
	/**
	 * Set from outside; when true, the run variants of execute are started as compiles.
	 */
	private boolean onlyCompileAllowed = false;
	
	public void setOnlyCompileAllowed(boolean onlyCompileAllowed) {
		this.onlyCompileAllowed = onlyCompileAllowed;
	}
	
	private void reset() {
		try {
			if(fr != null) fr.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.err.print(e.getMessage());
		}
		fr = null;
		gui.setIniFile(oldIniFile);
		gui.getComponentParser().setIniFile(oldIniFile);
		gui.getTaskParser().setIniFile(oldIniFile);
		String taskName = gui.getIniFile().getProperty("curTask");
		gui.resetThreads();
		gui.setTaskPanel(taskName, false);
		gui.enableControls();
	}
	
	private boolean performGdxdiff = false;	
	private float gdxdiffRelEps=0.01f;
	/**
	 * Holds the configured file name until prepareGdxdiff turns it into the full path of the
	 * current results file.
	 */
	private String gdxFile = null;
	private String gdxdiffId = null;
	/**
	 * Path of the baseline copy in the output dir; executeGdxdiff compares against it.
	 */
	private String oldGdxFile = null;
	
	/**
	 * Parses comma-separated key=value pairs with lowercased keys, for example
	 * "gdxfile=res,releps=0.05,id=run". Values are not trimmed, and a releps that is not a number
	 * throws.
	 */
	private void initializeGdxdiff(String setting) {
		this.performGdxdiff = true;
		this.oldGdxFile = null;
		String[] valuePairs = setting.split(",");
		for (String tok :valuePairs) {
			int index = tok.indexOf("=");
			if(index != -1) {
				String key = tok.substring(0, index).toLowerCase();
				String value = tok.substring(index + 1);
				if(key.equals("gdxfile")) this.gdxFile = value;
				else if(key.equals("releps")) this.gdxdiffRelEps = Float.parseFloat(value);
				else if(key.equals("id")) this.gdxdiffId = value;
			}
		}
	}
	
	private void resetGdxDiff() {
		this.performGdxdiff = false;
		this.oldGdxFile = null;
	}
	
	/**
	 * Before a GAMS run, copies the existing results file (resDir/<task resDir>/<name>) into the
	 * output dir as the baseline and registers this handler with the GAMS starter. If the results
	 * file does not exist, nothing is copied and executeGdxdiff later finds no baseline.
	 */
	private void prepareGdxdiff(ParsedTask newTask, int id) {
		if(!performGdxdiff) return;
		// "res" becomes "res.gdx". Later calls use only the file name of gdxFile, so repeated runs
		// still resolve correctly.
		if(!gdxFile.toLowerCase().endsWith(".gdx")) gdxFile = gdxFile + ".gdx";

		oldGdxFile = this.getGamsStarter().getOutputDir() + File.separator + new File(gdxFile).getName();
		this.getGamsStarter().setBatchTaskHandler(this);
		// copy the current gdx file from the results dir to the output dir
		gdxFile = gui.getIniFile().getProperty("resDir") + File.separator
				+ newTask.getResDir() + File.separator + new File(gdxFile).getName();

		try {
			File srcFile = new File(gdxFile);

			if (!srcFile.exists()) return;
			gdxFile = srcFile.getCanonicalPath();
			File destFile = new File(oldGdxFile);
			oldGdxFile = destFile.getCanonicalPath();
			InputStream inputStream;

			inputStream = new FileInputStream(srcFile);
				BufferedInputStream input = new BufferedInputStream(
						inputStream, 64000);

				FileOutputStream outputStream = new FileOutputStream(destFile);
				BufferedOutputStream output = new BufferedOutputStream(
						outputStream, 64000);
				byte[] buf = new byte[64000];
				int len;
				while ((len = input.read(buf)) > 0) {
					output.write(buf, 0, len);
				}
				input.close();
				output.flush();
				output.close();

		} catch (IOException e) {
		}
	}

	/**
	 * Returns an HTML fragment, or "" when the run failed, gdxdiff is off or either file is
	 * missing. Runs gdxdiff.exe from the GAMS engine's directory and writes diff_<id>.gdx, so id 3
	 * gives diff_3.gdx.
	 */
	String executeGdxdiff(int id, int rc) {
		if(rc != 0) return "";
		if(!performGdxdiff) return "";
		String gdxdiffPath = this.getGamsStarter().getGamsEngine().getParent() + File.separator + "gdxdiff.exe";
		String newGdx = gdxFile;
		String oldGdx = oldGdxFile;
		String diffGdx = this.getGamsStarter().getOutputDir() + File.separator + "diff_" + id + ".gdx";
		String command;
		// check if gdxfiles exist;
		try {
			if(!new File(newGdx).exists()) return "";
			if(!new File(oldGdx).exists()) return "";
		} catch (Exception e) { } 				
		// This string is only echoed to the console. The process gets its arguments separately,
		// without quotes around the id.
		command = gdxdiffPath + " " + newGdx + " " + oldGdx + " "
					+ diffGdx + " RelEps=" + gdxdiffRelEps + " ID=" + "\"" + gdxdiffId + "\"";
		try {
			this.agpConsoleArea.newLineOnConsole("Run gdxdff " +  command);
			ProcessBuilder pb = new ProcessBuilder(gdxdiffPath, newGdx, oldGdx, diffGdx,
					"RelEps=" + gdxdiffRelEps, "ID=" + gdxdiffId);
			pb.redirectErrorStream(true);
			final Process p = pb.start();
			// Waits until gdxdiff has finished before reading the difference file.
			try {
				// Standard input is closed and the merged output is drained before waitFor, so the
				// child cannot block on a full pipe.
				p.getOutputStream().close();
				InputStream out = p.getInputStream();
				byte[] buf = new byte[4096];
				while (out.read(buf) != -1) { }
				p.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				p.getInputStream().close();
				p.getErrorStream().close();
			}
			return reportGdxdiffToHtml(diffGdx);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Turns each symbol in the diff file into a collapsible block listing its records. A file
	 * holding only FilesCompared reports "no diffs > 1.0 %" for the default relEps of 0.01.
	 */
	private String reportGdxdiffToHtml(String fileName) {
		this.agpConsoleArea.newLineOnConsole("Report results from GDXDiff\n");
		String[] msg = new String[1];
		gdx gdxReader = new gdx();
		gdxReader.CreateD(".", msg);
		String style = "none";

		GdxFile gdxFile = new GdxFile(fileName, null, gdxReader);
		StringWriter gdxHtmlReportLines = new StringWriter();
		if(gdxFile.getSymbolNames().length == 1) {
			gdxHtmlReportLines.append("no diffs > " + this.gdxdiffRelEps*100 + " %");
		} else {
			try {
				for(String symbolName : gdxFile.getSymbolNames()) { 
					if(symbolName.equals("FilesCompared")) continue;
					
					int iToggle = this.taskHTMLReporter.nextToogle();
					// Each symbol gets its own toggle number, so its block can be shown or hidden
					// separately in the report.
					String toggle = symbolName + " # of diffs > " + this.gdxdiffRelEps*100 + "% : " + gdxFile.getNumberOfRecordsForSymbolName(symbolName);
					gdxHtmlReportLines.append(toggle + "<a href=\"javascript:toggle('"+iToggle+"')\">(click to show/hide)</a>"
							+"<br/><div id=\""+iToggle+"\" style=\"display:"+style+"\">");
					
					gdx symbolReader = null;
					symbolReader = gdxFile.generateGdxJava(symbolReader);
					int returnCode [] = new int[1];
					symbolReader.OpenRead(fileName, returnCode);
					int symbolNumber[] = new int[1];
					int recordCount[] = new int[2];
					int dims[] = new int[1];
					// Buffers for up to 20 key columns. Each record prints its keys, with diff1 or
					// ins1 shown as new and diff2 or ins2 shown as old, followed by the first
					// value to two decimals.
					double values[] = new double[20];
					String keys[] = new String[20];
					
					symbolReader.FindSymbol(symbolName, symbolNumber);
					int nDims = gdxFile.getDimsForSymbolName(symbolName);
					symbolReader.DataReadStrStart(symbolNumber[0], recordCount);
					for(int iRec=0; iRec < recordCount[0]; iRec++) {
						symbolReader.DataReadStr(keys, values, dims);
						for(int iDim=0; iDim < nDims; iDim++) {
							if(keys[iDim].equals("diff1") || keys[iDim].equals("ins1"))  keys[iDim] = "new";
							else if(keys[iDim].equals("diff2") || keys[iDim].equals("ins2"))  keys[iDim] = "old";
							gdxHtmlReportLines.append(keys[iDim] + ",");
						}
						gdxHtmlReportLines.append(String.format("%.2f", values[0]) + "</br>");
					}
					gdxHtmlReportLines.append("</DIV>");
					symbolReader.DataReadDone();
					symbolReader.Close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gdxHtmlReportLines.toString();
	}
	
	/**
	 * Adds the message as one line to the report. A null message and write errors are both
	 * ignored.
	 */
	public void addAbortMessage(String abortMessage) {
		if (abortMessage != null) {
			String[] comments = new String[1];
			comments[0] = abortMessage;
			try {
				this.taskHTMLReporter.addLines(comments);
			} catch (IOException e) {
			} 
		}
	}
}
