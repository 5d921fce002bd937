/*
 * Runs a text batch file of commands against the GUI. parseAndExecute gives the GUI a working copy
 * of its settings, reads the whole file and passes the lines to processLines. processLines expands
 * %macro% references, handles for and if blocks through recursive calls that return the index of
 * their closing line, and turns "keyword = value" lines into settings, task selections or GAMS and
 * R starts. Errors, settings and comments go to a TaskHTMLReporter and, if one is set, to a
 * console. When gdxdiff is active, a GAMS run's result file is copied before the run, and
 * executeGdxdiff compares it with that copy from a run id and return code; the comparison is added
 * to the report and to a GAMS include file. reset hands the original settings back when the batch
 * ends.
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Everything that is needed to execute a batch 
 * is here. 
 */

public class BatchTaskHandler {

		
	/**
	 * Receives the compile and run requests; its engine, work, scratch and output directories are
	 * set from batch lines, and it supplies the output directory used for gdxdiff files.
	 */
	private GamsStarter gamsStarter;
	/**
	 * Used by rrun executions and also by every workdir, scrdir and rscript line, so it has to be
	 * set through setRStarter before a batch uses any of them.
	 */
	private RStarter RStarter;
	private TaskHTMLReporter taskHTMLReporter;
	
	/**
	 * Seeds the working settings with only the GAMS engine and the scratch directory;
	 * parseAndExecute copies in the remaining entries. The engine path is lowercased first, so the
	 * replace of gams.exe matches whatever case was stored: C:\GAMS\GAMS.EXE becomes
	 * c:\gams\gams.exe, giving gamsDir c:\gams\ and the IDE c:\gams\gamside.exe.
	 */
	BatchTaskHandler(GUI gui, GamsStarter gamsStarter){
		this.gui = gui;
		oldIniFile = gui.getIniFile();
		setGamsStarter(gamsStarter);
		taskHTMLReporter = new TaskHTMLReporter();
		String gamsExe = oldIniFile.getProperty("gamsExe").toLowerCase();
		String scrDir = oldIniFile.getProperty("scratchdir");
		newIniFile = new AgpCapriIniFile();
		newIniFile.setProperty("curProject","");
		if (scrDir!= null) newIniFile.setProperty("scratchDir",scrDir.trim());
		newIniFile.setProperty("gamsExe",gamsExe);
		newIniFile.setProperty("gamsDir", gamsExe.replace("gams.exe",""));
		taskHTMLReporter.setGamsIDE(gamsExe.replace("gams.exe", "gamside.exe"));
		gamsStarter.setGamsEngine(gamsExe);	
	}
	
	

	
	/**
	 * report an error to the end user, either at the console
	 * or on the error stream, and always in the HTML report
	 * @param s    the error message
	 * @param line  the text of the line that caused the error
	 * @param iLine  the index of that line
	 * @throws IOException
	 */
	private void reportError(String s, String line, int iLine) throws IOException {
		// iLine is zero-based, so the message shows it plus one: index 4 is reported as line #5.
		String errMsg = "Error in line #" + (iLine + 1) + " (" + line  + ") : " + s;
		if (agpConsoleArea != null) {
			agpConsoleArea.newLineOnConsole(errMsg + "\n");
		} else {
			System.err.println(errMsg);					
		}
		
		// Added to the report whether or not a console is attached.
		taskHTMLReporter.addError(errMsg);
		
	}
	
	public TaskHTMLReporter getHTMLReporter() {
		return taskHTMLReporter;
	}



	public void setEditorCall(String editor) {
		taskHTMLReporter.setEditorCall(editor);
		
	}
	/**
	 * Set from another thread by stop or stopImmediately; processLines reads it before each line
	 * and after each execute, so a stop takes effect at the next of these checks.
	 */
	private volatile boolean stopSignal = false;
	public synchronized void stop() {
		stopSignal = true;
	}
	
	
	/**
	 * Besides ending the batch at the next check, asks the GUI to stop GAMS at once.
	 */
	public synchronized void stopImmediately(){
		stopSignal = true;
		gui.stopGams();
	}

	
	private GUI gui;
	private AgpConsoleArea agpConsoleArea;
	/**
	 * Settings the GUI had before the batch; reset hands them back.
	 */
	private AgpCapriIniFile oldIniFile;
	/**
	 * Working copy that the GUI and both parsers use while the batch runs, so batch settings are
	 * written here and not into oldIniFile.
	 */
	private AgpCapriIniFile newIniFile;
	private AgpJLabel progressLabel;
	/**
	 * Lowercased macro names mapped to their values; recreated empty for each batch and filled by
	 * macro lines and for loops.
	 */
	private HashMap<String, String> macros;
	


	/**
	 * read in  a macro
	 * @param s  macro name, optionally followed by a blank and its value
	 */
	private void addMacro(String s) {
		// The first blank separates name and value: 'Region EU 27' gives key region and value 'EU
		// 27'. A name alone maps to the empty string, and a repeated name overwrites the earlier
		// value.
		s = s.trim();
		int pos = s.indexOf(" ");
		if (pos > -1) {
			String key = s.substring(0, pos);
			String value = s.substring(pos).trim();
			macros.put(key.toLowerCase(), value);
		} else {
			macros.put(s.toLowerCase(), "");
		}

	}
	
	/**
	 * Open only while parseAndExecute reads the batch file; reset closes it if an exception cut
	 * the read short.
	 */
	private BufferedReader fr;
	/**
	 * Absolute path of the current report directory; testInc.gms is written there.
	 */
	private String outputDir;
	
	/**
	 * replace the macro in a given line with the appropriate content,
	 * in a single line several macros can be replaced
	 * @param currentLine
	 * @return the line with the known macros replaced
	 */
	private String processMacros(String currentLine){
		// Lines with fewer than two percent signs come back unchanged, as does null.
		if (currentLine == null || !currentLine.toLowerCase().matches(".*%.*%.*"))
			return currentLine;
		else {
			// The line is rewritten while it is scanned, so idx is moved past each inserted value
			// and that value is not expanded again.
			for (int idx=0; idx < currentLine.length();idx++){
				if (currentLine.charAt(idx) == '%'){
					// Offset of the closing sign relative to idx+1, so the name lies between idx+1
					// and idx+closeIdx+1.
					int closeIdx = currentLine.substring(idx+1).indexOf("%");
					if (closeIdx != -1){
						String key = currentLine.substring(idx+1,idx+closeIdx+1);
						// Names match regardless of case because addMacro and for loops store them
						// lowercased.
						String replace = macros.get(key.toLowerCase());
						if (replace != null) {
							if (currentLine.substring(idx+closeIdx+2).trim().length()>0)
							{
								// A _fstr suffix keeps only the first n characters of the value, n
								// being the single digit after _fstr. The rest of the line is
								// replaced by the text after that digit, minus ampersands and
								// quotes. With year=2030, %year%_fstr2&"ab" becomes 20ab. If n is
								// not below the value's length, the line is left as it is.
								if(currentLine.substring(idx+closeIdx+2).trim().toLowerCase().startsWith("_fstr")){
									int charIndex = Integer.valueOf(currentLine.substring(idx+closeIdx+2).trim().substring(5,6));
									String toadd = currentLine.substring(idx+closeIdx+2).trim().substring(6).replace("&","").replace("\"","");
									if (charIndex<replace.length()){
										currentLine = currentLine.substring(0,idx)+replace.substring(0, charIndex)+toadd;
										// Moves idx to the last inserted character, so the loop
										// continues just after it.
										idx+= replace.substring(0, charIndex).length()-1;
									}
								}else{
									// Plain replacement: the text after the closing sign is kept
									// after the value.
									currentLine=currentLine.substring(0,idx)+replace+currentLine.substring(idx+closeIdx+2);
									idx+=replace.length()-1;}
							}else {
								currentLine=currentLine.substring(0,idx)+replace+currentLine.substring(idx+closeIdx+2);
								idx+=replace.length()-1;
							}
						}else{
							// Unknown names stay in the line as written, and idx jumps forward
							// over the name.
							idx+=closeIdx;
						}
					}
				}
			}
			return currentLine;
		}
	}
	
	/**
	 * parses the file with the batch commands, and executes the
	 * corresponding commands with an appropriate gui response.
	 */
	public void parseAndExecute(String batchFile){
		// Has the component parser store the current settings before the GUI's settings are
		// swapped.
		gui.getComponentParser().storeSettings(false);
		Enumeration<?> propNames = oldIniFile.propertyNames();
		String curProject = oldIniFile.getProperty("curProject");
		String curLine;
		int from = -1;
		// Length of the project name plus the dot: with curProject abc, the key abc.gamsOptions is
		// copied as gamsOptions.
		if (curProject != null) from = curProject.length()+1;
		while(propNames.hasMoreElements()) {
			String key = propNames.nextElement().toString();
			String value = oldIniFile.getProperty(key);
			if (curProject == null || !key.startsWith(curProject + ".")) {
				// append all that are not belonging to the current project
				newIniFile.put(key, value);
			} else {
				// keys of the current project are stored without the project prefix
				newIniFile.put(key.substring(from), value);
			}
			
		}
		// After the copy, the working settings are tidied, the project is cleared and defaults are
		// ensured. Only then are they handed to both parsers and the GUI, so later getIniFile
		// calls in this class reach the copy.
		newIniFile.cleanUpTasksInIniFile(gui);
		newIniFile.setProperty("curProject","");
		newIniFile.ensureDefaults();
		gui.getComponentParser().setIniFile(newIniFile);
		gui.getTaskParser().setIniFile(newIniFile);
		gui.setIniFile(newIniFile);
		gui.ensureDefaults();
		// Controls stay disabled until reset runs at the end of the batch.
		gui.disableControls();
		gui.resetThreads();
		macros = new HashMap<String,String>();
		String scrDir = newIniFile.getProperty("scratchDir");
		File dir = null;
		// A report that is already open is reused. Otherwise one is opened in the scratch
		// directory if that exists, and with an empty directory argument if not.
		if (!taskHTMLReporter.HTMLforBatchisOpen()) {
			if (scrDir != null && new File(scrDir).exists()){
				dir = taskHTMLReporter.openHtml(scrDir, batchFile);
			} 
			else {
				dir = taskHTMLReporter.openHtml("", batchFile);
			}
		};
		gui.setTaskHTMLReporter(taskHTMLReporter);
		// When a report directory exists, its path becomes the GAMS output directory and its name
		// is stored as batchOutputDir.
		if (dir != null){
			outputDir = dir.getAbsolutePath();
			newIniFile.put("batchOutputDir", dir.getName());
			this.getGamsStarter().setOutputDir(outputDir);
		}
		// Tracks labels already written to testInc.gms during this batch, so each appears in a
		// uels set only once.
		oldUels = new HashSet<String>();
		Vector<String> lines = new Vector<String>();
		//-----------------
		try {
			// All lines are read before anything runs, so processLines can address them by index
			// for loops and if blocks.
			fr = new BufferedReader(new FileReader(batchFile));
			while((curLine = fr.readLine()) != null)
			{
				lines.add(curLine);	
			}
			fr.close();
			// Starts at index 0 with execution on; the returned index is not needed at this level.
			this.processLines(lines,0,batchFile);
			if (taskHTMLReporter != null) {
				taskHTMLReporter.generateHTMLFooter();
			}
			if (agpConsoleArea != null) {
				agpConsoleArea.newLineOnConsole("title ");
				agpConsoleArea.newLineOnConsole("Output can be found at " + taskHTMLReporter.htmlFile);
		} 
			// Gives the GUI back its settings and controls; the catch below does the same after
			// printing the exception.
			reset();
			gui.setTaskHTMLReporter(null);
		} catch (Exception e) {
			e.printStackTrace();
			reset();
		}

	}
	
	/**
	 * Counter of started runs; each start takes the next value, which also names that run's
	 * diff_<id>.gdx file and its GAMS parameter.
	 */
	private int id = 0;
	/**
	 * Task chosen by the latest task line. While it is null, the keywords checked after the timer
	 * case are rejected with "No task defined".
	 */
	private ParsedTask pt = null;

	/**
	 * Compares the left side of an if or elseif, already macro-expanded, with each alternative on
	 * the right; the comparison trims and ignores case. With %region% = eu, the line if %region% =
	 * EU\US is true.
	 */
	private boolean testIf(String[] splits) {
		String test1 = splits[0].trim().toLowerCase();
		// The lookahead accepts a backslash only when an even number of quotes follows it, that
		// is, when it lies outside any quoted part.
		String[] tests = splits[1].split("\\\\(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for(String test2 : tests)
		{
			if (test1.equals(test2.trim().toLowerCase())) return true;
			
		}
		return false;
	}
	
	/**
	 * Comment lines collected since the last *---- line; null while no block is open. A new block,
	 * a keyword line or an endfor flushes the pending text to the report.
	 */
	private ArrayList<String> comments = null;

	/**
	 * newComment flushes any open block and starts an empty one; singleComment then sends the
	 * block at once and closes it. Callers pass (null, true, false) to open a block or (text,
	 * true, true) for a one-line comment.
	 */
	private void addComment(String s, boolean newComment, boolean singleComment) throws IOException {
		if (newComment) {
			if (comments != null)
				taskHTMLReporter.addComments(comments.toArray(new String[0]));
			comments = new ArrayList<String>();
		}
		if (s != null)
			comments.add(s);
		if (singleComment) {
			taskHTMLReporter.addComments(comments.toArray(new String[0]));
			comments = null;
		}
		
	}
	
	
	/**
	 * Passed from callFromIfStructure to the call it starts; that call reads and clears the flag
	 * on entry, so deeper calls do not inherit it.
	 */
	private boolean ifFrameStart = false;

	private int processLines(Vector<String> lines, int from, String fileName) 
	{
		return processLines(lines, from, fileName, true);
	}
	
	/**
	 * Starts a call at the if line itself; that call evaluates the condition and handles the
	 * branches up to endif.
	 */
	private int callFromIfStructure(Vector<String> lines, int from, String fileName, boolean proceed) 
	{
		ifFrameStart = true;
		return processLines(lines, from, fileName, proceed);
	}

	/**
	 * Returns the index of the endfor or endif that ended the block. It returns -1 when the lines
	 * run out, on exit, on a stop or on an exception. With proceed false, the lines are still
	 * walked for block structure, but no command runs.
	 */
	private int processLines(Vector<String> lines, int from, String fileName, boolean proceed){
		// True only for the call started on an if line; only that call treats its first line as
		// its own condition.
		boolean ownsIf = ifFrameStart;
		ifFrameStart = false;
		// A non-executing call from index 0 that is not an if frame has nothing to do.
		if (!proceed) {
			if (from == 0 && !ownsIf) return -1;			
		}

		int iLine = from;
		String s;
		boolean ontext = false;
		boolean ifIsTrue = false;
		boolean ifIsActive = false;
		boolean ifWasTrue = false;
		int nextLine = -1;
		try {
			for (iLine = from; iLine < lines.size(); iLine++){
			if (stopSignal) break;
			s = lines.get(iLine);
			// Once a nested call has returned the index of its closing line, lines up to that
			// index are skipped here, because the nested call has already handled them.
			if (iLine > nextLine) {				
				// Macros are expanded only when a line is reached, so each pass of a for loop sees
				// the current loop value.
				s = this.processMacros(s);
				if (s.isEmpty() || s.trim().isEmpty()) continue; // look at next line
				if (s.trim().toLowerCase().equals("ontext")) {
					ontext = true;
					continue;
				}
				if (s.trim().toLowerCase().equals("offtext")) {
					ontext = false;
					continue;
				}
				// Lines between ontext and offtext are skipped, block keywords included.
				if (ontext) {
					continue;
				}
				// testing logic section, if not overwritten by an if
				if (s.trim().toLowerCase().equals("exit")) {
					// Every enclosing call returns at once on -1, so exit ends the whole batch.
					return -1;
				}
				
				//--------------loop------------------------- 
				if (s.trim().toLowerCase().startsWith("for ")) {
					// A for loop starts only outside a false branch; in a false branch, the checks
					// below skip its body lines one by one.
					if ((ifIsActive && ifIsTrue) || (!ifIsActive))
					{
						// Syntax: for name = a\b\c, where backslashes outside quotes separate the
						// values.
						String[] splits = s.trim().substring(4).split("=",2);
						if (splits.length==2)
						{
							String macro = splits[0].trim();
							String[] loopElements;
							if(!splits[1].contains("\\")) {
								loopElements = new String[] {splits[1]};
							} else {
								loopElements  = splits[1].split("\\\\(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
							}
							// Each value is assigned to the macro, and the body runs from the next
							// line to endfor, whose index comes back in nextLine. With for r =
							// EU\US, the body runs twice, first with %r% as EU; afterwards r keeps
							// US.
							for(String ele : loopElements) {
								macros.put(macro.toLowerCase(), ele.trim());
								nextLine = processLines(lines,iLine+1, fileName, proceed);
								// -1 means exit, a stop, an exception or no endfor before the end,
								// and it is passed up unchanged.
								if (nextLine == -1) return nextLine;
							}
						}
						else
						{
							reportError("illegal 'for' statement, equal sign missing", s, iLine);
						}			
					}
					continue;
				}
				if (s.trim().toLowerCase().equals("endfor")) {
					// Flushes pending comments so they stay with this pass; the returned index
					// tells the for loop where its body ends.
					if ((ifIsActive && ifIsTrue) || (!ifIsActive)) {
						if (comments != null) {
							taskHTMLReporter.addComments(comments.toArray(new String[0]));
							comments = null;
						}
						return iLine; // continue loop
					} else {
						continue;
					}			
				}				
				//-----------------if--------------------
				if (s.trim().toLowerCase().startsWith("if ")) {
					// The value to test stands left of the first equals sign, and the alternatives
					// stand right of it.
					String[] splits = s.trim().substring(3).split("=",2);
					if (splits.length==2)
					{
						// An if that does not start a call opened for it opens a nested call beginning
						// at the if line itself, which then takes the else branch below. The nested
						// call executes only if this level is executing and in its true branch.
						if (iLine != from || !ownsIf) {
							// call other instance of processlines, with variable set
							// when we are in state !ifIsActive or (we are in state ifIsActive && ifIsTrue)
							boolean proceedNext = (!ifIsActive || (ifIsActive && ifIsTrue)) && proceed;
							nextLine = this.callFromIfStructure(lines, iLine,fileName, proceedNext);
							if (nextLine == -1) return nextLine;
							continue;
						} else {
							// Reached only in the call opened for this if.
							ifIsActive = true; // we have an if
							ifIsTrue = testIf(splits);
							ifWasTrue = ifIsTrue;
							continue;
						}
					}
					else
					{
						reportError("illegal 'if' statement, equal sign missing", s, iLine);
						continue;
					}												
				}
				if (s.trim().toLowerCase().startsWith("elseif")) {
					if (!ifIsActive) {
						reportError("elseif statement without if", s, iLine);
						continue;
					}
					// Once a branch has been true, later elseif branches stay false without being
					// tested.
					if (!ifWasTrue) {
						String[] splits = s.trim().substring(6).split("=",2);
						if (splits.length==2)
						{
							ifIsTrue = testIf(splits);
							ifWasTrue = ifIsTrue;
							continue;
						}
						else
						{
							reportError("illegal 'elseif' statement, equal sign missing", s, iLine);
							continue;
						}		
					} else {
						ifIsTrue = false;
						continue;
					}
				}
				if (s.trim().toLowerCase().equals("else")) {
					if (!ifIsActive) {
						reportError("else statement without if", s, iLine);
						continue;
					}
					// else is taken only if neither the if nor any elseif was true.
					ifIsTrue = !ifWasTrue;
					continue;
				}
				
				if (s.trim().toLowerCase().equals("endif")) {
					// Returns the index to the call that opened this frame, which then skips up to
					// here.
					return iLine;
				}
				// From here on, only lines in an executing, true branch are handled.
				if ((ifIsActive && !ifIsTrue) || !proceed) { // if statement was false, ignore
					continue;
				}
				//---------------------------------------------------
				// comments
				//---------------------------------------------------
				if (s.startsWith("*----")) {
					this.addComment(null, true, false);
					continue;
				}
				// Adds the text after the star to an open block; lines that are only a star, or
				// that come while no block is open, are dropped.
				if (s.startsWith("*")) { // not with *----
					if (comments!=null && s.trim().length()>1) {
						comments.add(s.substring(1));
					}
					continue;
				}
				// A line in angle brackets goes to the report as a comment on its own.
				if (s.trim().startsWith("<") && s.endsWith(">")) {
					this.addComment(s, true, true);
					continue;
				}
				if (s.trim().toLowerCase().equals("startparallel")) {
					gui.startParallel();
					continue;
				}
				if (s.trim().toLowerCase().equals("collectparallel")) {
					gui.collectParallel();
					continue;
				}
				// Every remaining command needs an equals sign.
				if (!s.contains("=")) {
					reportError(" no = sign found, execution continues.", s, iLine);
					continue;
				}
				if (comments != null) {
					taskHTMLReporter.addComments(comments.toArray(new String[0]));
					comments = null;
				}
				String[] splits = s.split("=",2);
				if (splits.length!=2)
				{
					reportError("no keyword before = sign, or no value after", s, iLine);
					continue;
				}
				// Blanks are removed from the keyword, so 'Number of processors = 4' matches
				// numberofprocessors. In the value, runs of two or more blanks between words
				// become one, and then the settings' replaceDirs is applied.
				String keyWord = splits[0].trim().replace(" ", "").toLowerCase();
				String setting = splits[1].replaceAll("\\b\\s{2,}\\b"," ").trim();
				setting = this.gui.getIniFile().replaceDirs(setting);
				if (keyWord.toLowerCase().equals("user")) continue;
				if (keyWord.toLowerCase().equals("macro")) {
					// Example: macro = region EU defines %region% as EU.
					addMacro(setting);
				} else if (keyWord.toLowerCase().equals("batchname")) {
					gui.getIniFile().setProperty("batchname", setting);
				} else if (keyWord.toLowerCase().equals("hidesettings")) {
					this.getHTMLReporter().setHideSettings(setting);
				} else if (keyWord.toLowerCase().equals("rscriptengine") 
					|| keyWord.toLowerCase().equals("rscriptexe")) {
					File RExe = new File(setting);
					// Only a readable file is accepted. RDir is the path minus RScript.exe, and
					// the settings store the canonical path of the engine the starter resolved.
					if(RExe.canRead()) {
						gui.getIniFile().setProperty("RDir", 
													setting.replace("RScript.exe", ""));
						getRStarter().setREngine(setting);
						gui.getIniFile().setProperty("RExe", getRStarter().getREngine().getCanonicalPath());
					} else {
						reportError("Setting for R engine '" + setting + "' does not point to executable file",
									s, iLine);
						continue;
						
					}
				} else if (keyWord.toLowerCase().equals("gamsengine") 
					|| keyWord.toLowerCase().equals("gamsexe")) {
					File gamsExe = new File(setting);
					// gamsDir drops gams.exe as written, while the IDE path is derived from the
					// lowercased setting; the settings store the starter's canonical engine path.
					if(gamsExe.canRead()) {
						gui.getIniFile().setProperty("gamsDir", 
													setting.replace("gams.exe", ""));
						taskHTMLReporter.setGamsIDE(setting.toLowerCase().replace("gams.exe", 
											"gamside.exe"));
						getGamsStarter().setGamsEngine(setting);
						gui.getIniFile().setProperty("gamsExe", getGamsStarter().getGamsEngine().getCanonicalPath());
					} else {
						reportError("Setting for gams engine '" + setting + "' does not point to executable file",
									s, iLine);
						continue;
						
					}
				} else if (keyWord.toLowerCase().equals("gamsoptions")) {
					// KILL in any case empties the options. Other values are appended after a
					// blank, so lo=3 followed by a=1 gives ' lo=3 a=1'.
					if (setting.toUpperCase().equals("KILL")) {
						getGamsStarter().cleanOptions();
                               // remove prior defined options
						gui.getIniFile().setProperty("gamsOptions", "");
					} else {
						String gamsOptions = gui.getIniFile().getProperty("gamsOptions", "");
						gui.getIniFile().setProperty("gamsOptions", gamsOptions + " " + setting);
					}
				} else if (keyWord.toLowerCase().equals("workdir")) {
					// Must be an existing directory; its canonical path goes to both starters and
					// becomes modelDir.
					File workDir = new File(setting);
					if (!workDir.exists()) {
						reportError("Working directory '" + setting + "' not existing",
								s, iLine);
						continue;
					}
					if (!workDir.isDirectory()) {
						reportError("Setting for working directory '" + setting + "' does not point to directory",
									s, iLine);
						continue;
					}
					getGamsStarter().setWorkDir(workDir.getCanonicalPath());
					getRStarter().setWorkDir(workDir.getCanonicalPath());
					gui.getIniFile().setProperty("modelDir", workDir.getCanonicalPath());
				} else if (keyWord.toLowerCase().equals("scrdir")) {
					// Same checks as workdir; the canonical path becomes the scratch directory of
					// both starters and of the settings.
					File scrDir = new File(setting);
					if (!scrDir.exists()) {
						reportError("Scratch directory '" + setting + "' not existing",
								s, iLine);
						continue;
					}
					if (!scrDir.isDirectory()) {
						reportError("Setting for scratch directory '" + setting + "' does not point to directory",
									s, iLine);
						continue;
					}
					getGamsStarter().setScrDir(scrDir.getCanonicalPath());
					getRStarter().setScrDir(scrDir.getCanonicalPath());
					gui.getIniFile().setProperty("scratchDir", scrDir.getCanonicalPath());
				} else if (keyWord.toLowerCase().equals("numberofprocessors")) {
					// A value that is not a number throws, which reaches the catch at the end of
					// processLines.
					getGamsStarter().setNumberOfProcessors(Integer.parseInt(setting));
					gui.getIniFile().setProperty("numberofprocessors", setting);
				} else if (keyWord.toLowerCase().equals("processorspeedrelative")) {
					getGamsStarter().setProcessorSpeedRelative(Integer.parseInt(setting));
					gui.getIniFile().setProperty("processorspeedrelative", setting);
				} else if (keyWord.toLowerCase().equals("outputdir")) {
				  // Opens a new report directory only if the setting differs from the current
				  // output directory; that directory then becomes the GAMS output directory.
				  String test = this.getGamsStarter().getOutputDir();
				  if (test == null) test = "";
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
					this.initializeGdxdiff(setting);
				} else if (keyWord.toLowerCase().startsWith("task")) {
					this.resetGdxDiff();
					pt = null;
					setting = setting.trim().replace(" ","").toLowerCase();
					for (String taskName : gui.getTaskParser().getMyTasks()) {
						if (taskName.trim().replace(" ","").toLowerCase().equals(setting)) {
							pt = gui.getTaskParser().getTask(taskName);
							// updateComponents reads curTask back before each execute.
							gui.getIniFile().setProperty("curTask", taskName);
							this.gamsStarter.setcurSId(0);
							ParsedWorkstep pw = gui.getTaskParser().getWorkstepForTask(setting);
							if (pw != null) {
								gui.getIniFile().setProperty("curWorkstep",pw.getName());
							}
							gui.setCurrentTask(pt.getName());
							// The exact keyword task and the other task-prefixed keywords build
							// the components with different flags.
							if (keyWord.toLowerCase().equals("task")) {
								gui.getComponentParser().buildComponents(taskName, Color.black, false, false, true);
								
							} else {
								gui.getComponentParser().buildComponents(taskName, Color.black, false, true, false);
							}
							// Registers, in keyword form, every component title meant for this
							// task or for all, so later property lines can be checked with
							// comprisesComponent.
							for(ParsedComponent pc:gui.getComponentParser().getMyComponents()) {
								if (!pc.getTasks().contains(taskName) && !pc.getTasks().contains("all")) continue;
								String keyWordGUI = pc.getTitle().trim().replace(" ","").toLowerCase();
								pt.addComponent(keyWordGUI);
								
							}
						}
					}
					if (pt == null) {
						reportError("Task '" + setting + "' unkown in " , s, iLine);
						continue;
					}
				} else if ( keyWord.toLowerCase().equals("timer")) {
					// Waits until a clock time today, given as HH:mm. At 10:15:00, timer = 10:45
					// shows 30 minutes and sleeps 1,800,000 ms; a time already past gives a
					// negative difference and no wait.
					Calendar now = Calendar.getInstance();
					Calendar later =	Calendar.getInstance();
					later.setTime(new SimpleDateFormat("HH:mm").parse(setting));
					later.set(Calendar.DAY_OF_MONTH,now.get(Calendar.DAY_OF_MONTH));
					later.set(Calendar.MONTH,now.get(Calendar.MONTH));
					later.set(Calendar.YEAR,now.get(Calendar.YEAR));

					long diffInMinutes = (later.getTimeInMillis()-now.getTimeInMillis())/60000;
					if (agpConsoleArea != null) {
						agpConsoleArea.newLineOnConsole(" waiting for "+ diffInMinutes +" minutes until " + setting);
					}
					Thread.sleep(Math.max(0, later.getTimeInMillis()-now.getTimeInMillis()));
				} else if (pt == null) {
					reportError("No task defined ", s, iLine);
				} else if (keyWord.toLowerCase().equals("execute")) {
					// Rebuilds the task's components and restores the values stored under
					// taskName.Title keys before anything starts.
					updateComponents();
					setting = setting.toLowerCase();
					if (setting.equals("gamscompile") || setting.equals("rrun") || setting.equals("gamsrun")) {
						// Without an incgendir entry, the GAMS work directory is used.
						if (gui.getIniFile().getProperty("incgendir") == null)
						{
							gui.getIniFile().setProperty("incgendir" , getGamsStarter().getWorkDir());
						}
						if (setting.equals("rrun")){
							this.RStarter.setTask(pt.getName());
						} else {
							this.gamsStarter.setTask(pt.getName());
						}
						// onlyCompileAllowed turns gamsrun and rrun into compiles, and only a real
						// GAMS run prepares gdxdiff. Each start passes the current id and then
						// increments it.
						if (setting.equals("gamscompile")) {
							gui.startGams("compile", agpConsoleArea, gamsStarter, id++);
						} else
							if (setting.equals("gamsrun") & onlyCompileAllowed)  { 
								gui.startGams("compile", agpConsoleArea, gamsStarter, id++);		
						} else
							if (setting.equals("gamsrun") & !onlyCompileAllowed) { 
								// Takes the reference copy of the result file before startGams is
								// called.
								this.prepareGdxdiff(pt, id);
								gui.startGams("run", agpConsoleArea, gamsStarter, id++);
						} else
							if (setting.equals("rrun") & !onlyCompileAllowed) {
								gui.startR("run", agpConsoleArea, this.RStarter, id++);
						} else
							if (setting.equals("rrun") & onlyCompileAllowed) {
								gui.startR("compile", agpConsoleArea, this.RStarter, id++);
						} else {							
							reportError("Error", s, iLine);
							break;
						}
						// clear batch name and reported settings for the next execution
						gui.getIniFile().setProperty("batchname", "");
						this.getHTMLReporter().clearSettings();						
					} else {
						reportError("illegal setting '" + setting + "' for execute", s, iLine);
						continue;
					}
					// Checked after each start; a stop ends this call with -1.
					if (stopSignal) {
						reportError("User stop signal received",s, iLine);
						break;
					}
				} else {
					// Any other keyword must be a component registered with the task. Its value
					// goes to the component, to the report and to the settings key taskName.Title,
					// which updateComponents reads back.
					if (!pt.comprisesComponent(keyWord)) {
						reportError("Property '" + keyWord + "' \n is not registered with current task '" + pt.getName()+"'\n", s, iLine);
					} else {
						ParsedComponent pc = gui.getComponentParser().getComponent(keyWord);
						if (pc != null) {
							getHTMLReporter().addSetting(keyWord, setting);
							pc.setValue(setting);
							gui.getIniFile().setProperty(pt.getName()+"."+pc.getTitle(), setting);
						} else {
							System.out.println("component " + keyWord + " could not be generated");
						}
					}

				}


				// Cleared after each handled command line.
				if (progressLabel != null) progressLabel.setText("");
				
			} 
			} 
			System.out.println("last line " + comments);

			// Reached when the lines run out or after a break; there is no endfor or endif index
			// to return.
			return -1; 
		} catch (Exception e) {
			e.printStackTrace();
			// A bad value, e.g. a number that does not parse, ends the batch. It is reported with
			// its line, so the report does not read as a completed batch.
			try {
				reportError(e.toString(), lines.get(iLine), iLine);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (progressLabel != null) progressLabel.setText("");
		}
		return -1;

	}
	
	/**
	 * update components from stored settings
	 */
	
	private void updateComponents() {
		// Reads curTask from the working settings, where the last task line stored it.
		String taskName = newIniFile.getProperty("curTask");
		pt = gui.getTaskParser().getTask(taskName);
		gui.getComponentParser().buildComponents(pt.getName(), Color.black, false, false, false);
		for(ParsedComponent pc:gui.getComponentParser().getMyComponents()) {
			String setting = gui.getIniFile().getProperty(pt.getName()+"."+pc.getTitle());
			if (setting != null) pc.setValue(setting);
		}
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
	public void setOnlyCompileAllowed(boolean b) {
		onlyCompileAllowed = b;
		
	}

	




	/**
	 * Closes the reader if it is still open, and gives the GUI and both parsers their settings
	 * from before the batch. The task panel shown is the one for the old settings' curTask.
	 */
	private void reset() {
		try {
			if (fr != null) fr.close();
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
	/**
	 * Switched on by a gdxdiff line and off again by every task line, so a gdxdiff line only takes
	 * effect after the task line it belongs to.
	 */
	private boolean performGdxdiff = false;
	/**
	 * Relative tolerance passed to gdxdiff; the report shows it multiplied by 100 as a percentage.
	 */
	private float gdxdiffRelEps = 0.01f;
	/**
	 * Holds the file name, and after prepareGdxdiff the full path of the current result file.
	 */
	private String gdxFile = null;
	/**
	 * Name as given on the gdxdiff line; each prepare starts again from it.
	 */
	private String gdxFileName = null;
	private String gdxdiffId = null ;
	/**
	 * Path of the reference copy in the output directory.
	 */
	private String oldGdxFile = null;
	/**
	 * Labels written to testInc.gms during this batch.
	 */
	private HashSet<String> oldUels;


	

	
	/**
	 * The setting is a comma list such as gdxfile=res_x,releps=0.05,id=p_sum. Keys are lowercased
	 * but not trimmed, tokens without an equals sign or with other keys are ignored, and keys that
	 * are absent keep their earlier values.
	 */
	private void initializeGdxdiff(String setting) {
		this.performGdxdiff  = true;
		oldGdxFile = null;
		for(String tok : setting.split(",")) {
			int index = tok.indexOf("=");
			if (index != -1) {
				String key = tok.substring(0,index).toLowerCase();
				String value = tok.substring(index+1);
				if (key.equals("gdxfile")) {
					gdxFile = value;
					gdxFileName = value;
					continue;
				}
				if (key.equals("releps")) {
					gdxdiffRelEps = Float.parseFloat(value);
					continue;
				}
				if (key.equals("id")) {
					gdxdiffId = value;
					continue;
				}
			}
			
		}

	}

	private void resetGdxDiff(){
		this.performGdxdiff = false;
		oldGdxFile = null;
	}
	
	
	/**
	 * Example: gdxfile=res_x, with resDir C:\res and a task result directory capmod, copies
	 * C:\res\capmod\res_x.gdx to <outputDir>\res_x.gdx through a 64,000-byte buffer. If the source
	 * is missing or an IOException occurs, nothing is copied and no error is reported.
	 */
	private void prepareGdxdiff(ParsedTask newTask, int id) {
		if (!performGdxdiff) return;
		this.gdxFile = gdxFileName;
		if (!this.gdxFile.toLowerCase().endsWith(".gdx")) {
			String gdxFile = this.gdxFile;
			this.gdxFile = gdxFile + ".gdx";
		}
		oldGdxFile = this.getGamsStarter().getOutputDir()+
				File.separator +
				this.gdxFile ;
		// Registers this handler with the GAMS starter.
		this.getGamsStarter().setBatchTaskHandler(this);
		this.gdxFile = gui.getIniFile().getProperty("resDir")+
				File.separator +
				newTask.getResDir()+
				File.separator+
				this.gdxFile;
		try {
			File sourceFile = new File(this.gdxFile);
			if (!sourceFile.exists()) return;
			this.gdxFile = sourceFile.getCanonicalPath();
			File targetFile = new File(oldGdxFile);
			oldGdxFile = targetFile.getCanonicalPath();
			InputStream fi = new FileInputStream(sourceFile);
			 BufferedInputStream in = new BufferedInputStream(fi, 64000);
			 FileOutputStream fo = new FileOutputStream(targetFile);
			 BufferedOutputStream out = new BufferedOutputStream(fo, 64000);
		      byte[] buf = new byte[64000];
		    	int len;
		      while ((len = in.read(buf)) > 0) {
			     out.write(buf, 0, len);
		      }
		       in.close();
		       out.flush();
		       out.close();
		} catch(IOException i) {
			return;
		}
	}
	/**
	 * Returns an HTML fragment, or an empty string when rc is not 0, gdxdiff is off, or the
	 * current result file is missing. It first appends GAMS code to testInc.gms in the output
	 * directory. That code loads the symbol named by id from the current result into parameter
	 * <id><run id> (id p_sum and run 3 give p_sum3) and copies it into p_sumOut under the output
	 * directory and file names.
	 */
	String executeGdxdiff(int id, int rc) {
		if (rc != 0) return "";
		if (!performGdxdiff) return "";
		// gdxdiff.exe is looked for beside the GAMS engine; its output goes to diff_<id>.gdx in
		// the output directory.
		String gdxdiffPath = this.getGamsStarter().getGamsEngine().getParent()+
				File.separator + "gdxdiff.exe";
		String currentGdx = gdxFile;
		String referenceGdx = oldGdxFile;
		String diffOut = this.getGamsStarter().getOutputDir()+ 
				File.separator + "diff_" + id+".gdx";
		
		try{
			if (!new File(currentGdx).exists()) return "";
			FileWriter fw = new FileWriter(outputDir+"\\testInc.gms",true);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter out = new PrintWriter(bw);
			// $onMulti lets the same symbols be defined again in each appended block.
			out.println("$onMulti");
			
			out.println("parameter " + gdxdiffId + id + ",p_sumOut;");
			out.println("$GDXIN \""+ currentGdx +"\"");
			out.println("$LOAD "+ gdxdiffId + id +"=" + gdxdiffId);
			out.println("$GDXIN");
	        out.println("alias(sumres,sumres1,sumres2,*);");
	        String endOfOutputDir = new File(outputDir).getName();
	        String nameOfCurrentGdx = new File(currentGdx).getName();
	        // The file name is written as a label and cut to 63 characters.
	        if (nameOfCurrentGdx.length()>63) {
	        	nameOfCurrentGdx = nameOfCurrentGdx.substring(0, 63);
	        }
	        // Through the $if dimension test, only the line matching the symbol's dimension, one
	        // to three, takes effect.
	        out.println("$if dimension 1 " + gdxdiffId + id+" p_sumout(\""+ 
	        			endOfOutputDir+"\",\""+
	        			nameOfCurrentGdx+"\",sumres) = "+gdxdiffId+id+"(sumres);");
	        out.println("$if dimension 2 " + gdxdiffId + id+" p_sumout(\""+ 
	        			endOfOutputDir+"\",\""+
	        			nameOfCurrentGdx+"\",sumres,sumres1) = "+gdxdiffId+id+"(sumres,sumres1);");
	        out.println("$if dimension 3 " + gdxdiffId + id+" p_sumout(\""+ 
    					endOfOutputDir+"\",\""+
    					nameOfCurrentGdx+"\",sumres,sumres1,sumres2) = "+gdxdiffId+id+"(sumres,sumres1,sumres2);");
	        out.println("SET fileLabels / \""+nameOfCurrentGdx+"\"/;");
	        out.flush();
	        fw.close();
			// The include text is written even when no reference copy exists; only the comparison
			// is then skipped.
			if (!new File(referenceGdx).exists()) return "";
		} catch(Exception e) {				
		}
		// arguments passed separately so that paths containing blanks stay intact
		String[] command = new String[] {gdxdiffPath,
				currentGdx,
				referenceGdx,
				diffOut, "RelEps="+
				gdxdiffRelEps, "ID=" + gdxdiffId};
		try {
			Process p = Runtime.getRuntime().exec(command);
            synchronized (p) {
                    try {
                            // Waits for the process to finish before reading the
                            // diff file.
                            p.waitFor();
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
            }
			return reportGdxdiffToHtml(diffOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";			
	}

	/**
	 * Lists each symbol in the diff file with its record count, the number of differences beyond
	 * relEps, separated by </BR>. With more than one symbol, it also appends to testInc.gms, as
	 * set uels, the labels not yet written in this batch. It adds a filesToDiff entry pairing the
	 * diff file name without .gdx, such as diff_3, with the first file named in FilesCompared.
	 */
	private String reportGdxdiffToHtml(String fileName) {
		String [] msg = new String[1];
		gdx  myGdx = new gdx(); 
		myGdx.CreateD(".", msg);
		GdxFile gdxFile = new GdxFile(fileName, null, myGdx);
		String gdxHtmlReportLines = "";
		if (gdxFile.getSymbolNames().length != 0){
			for( String sName:gdxFile.getSymbolNames()) {
				gdxHtmlReportLines += sName + " # of diffs > "+gdxdiffRelEps*100+"% : "+
									  gdxFile.getRecordsForSymbolName(sName)+"</BR>";
			} 
		} else {
			gdxHtmlReportLines += "no diffs > "+gdxdiffRelEps*100+" %";
		}
		if (gdxFile.getSymbolNames().length > 1) {
			try  {
				FileWriter fw = new FileWriter(outputDir+"\\testInc.gms",true);
				BufferedWriter bw = new BufferedWriter(fw);
				PrintWriter out = new PrintWriter(bw);
				out.println("$onmulti \n$onEmpty \n Set uels /");
				Vector<String> allSetEles = gdxFile.getAllUels();
				for (int iEle = 0; iEle < allSetEles.size(); iEle++) {
					String curUel = allSetEles.get(iEle); 
					// HashSet.add returns false for a label written before, so each label appears
					// once per batch.
					if (oldUels.add(curUel)) {
						out.println("\"" + curUel +"\"");
				
					}
				}
				out.println("/;\n");
				ArrayList<String> fileNames = gdxFile.getSetTexts("FilesCompared");
				File firstComp = new File(fileNames.get(0));
				String name = firstComp.getName();
				
				// The (?i) flag strips a .gdx ending in any case.
				out.println("SET filesToDiff / "+new File(fileName).getName().replaceFirst("(?i)\\.gdx$", "")+" \"" + name + "\"/;");
				out.flush();
		        fw.close();
			} catch(Exception e) {
				e.printStackTrace();
			}

		}
		
		
		return gdxHtmlReportLines;
	}


	



}
