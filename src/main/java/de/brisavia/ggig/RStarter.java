package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Runs R scripts and shows their output in a console area.
 *
 */
public class RStarter {

	/**
	 * Stays null until setREngine gets a non-null path. runAgpTask needs it set.
	 */
	private File REngine = null;
	/**
	 * Working directory
	 */
	private String workDir = null;
	/**
	 * Sets work directory and makes getCanonicalPath
	 * @param workDir working directory
	 */
	public void setWorkDir(String workDir) {
		try {
		this.workDir = new File(workDir).getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int s_id = 0;
	private int id = -1;
	public int getId() {
		return id;
	}
	public void setTask(String task){

	}
	public void setId(int id) {
		// Resets the shared counter to 0. runAgpTask increments GamsStarter.s_id, not this one.
		s_id = 0;
		this.id = id;
	}

	public String getWorkDir() {
		return workDir;
	}

	/**
	 * the console area used for following the process output
	 */
	private AgpConsoleArea agpConsoleArea = null;

	/**
	 * R code file
	 */
	String RFile;
	
	/**
	 * Sets R
	 * 
	 * @param REngineString path of the R executable
	 * @return 0 if the executable can be run, 1 otherwise
	 */
	public int setREngine(String REngineString) {
		// msgString is set only when the file exists as a path but cannot be executed.
		if (REngineString == null) {
			return 1;
		}
		REngine = new File(REngineString);
		if (REngine.canExecute()) {
			return 0;
		} else {
			msgString = "Cannot execute "+REngineString;
			return 1;
		}

	}

	/**
	 * Gets REngine
	 * 
	 * @return the R executable
	 */
	public File getREngine() {
		return REngine;
	}

	/**
	 * Sets script directory
	 * 
	 * Creates the script folder if it does not exist
	 * 
	 * @param dir
	 */
	public void setScrDir(String dir) {
		if (dir == null) {
			return;
		}

		File dest = new File(dir);
		// An existing folder is left as is. A failure to create it is not reported.
		dest.mkdirs();
	}

	/**
	 * Gets R file 
	 * @return the R file
	 */
	public String getRFile() {
		return RFile;
	}

	/**
	 * Sets R file
	 * 
	 * @param RFile
	 *            the R file to set to
	 */
	public void setRFile(String RFile) {
		this.RFile = RFile;
	}

	/**
	 * Has the instance an agp console flag
	 * 
	 * @return true if it has an agp console, or false if it hasn't
	 */
	public boolean hasAgpConsoleArea() {
		if (agpConsoleArea != null) {
			return true;
		} else {
			return false;
		}
	}

	public void setAgpConsoleArea(AgpConsoleArea agpConsoleArea) {
		this.agpConsoleArea = agpConsoleArea;
	}


	private String msgString = "";
	public String getMsgString() {
		return msgString;
	}
	private String mode = "compile";
	public void setMode(String mode) {
		// Normalized so that " Run " selects run mode. Any mode other than "run" only queries
		// --version.
		this.mode = mode.toLowerCase().trim();
	}
	public String getMode(){
		return mode;
	}

	Date date = null;


	public Date getDate(){
		return date;
	}
	
	public GamsThread runAgpTask(boolean isMute) throws Exception {
		// Requires setREngine and setAgpConsoleArea to have been called first.
		if (REngine == null || !REngine.canExecute()) {
			JOptionPane.showMessageDialog(null, "R.exe :\"" + REngine + "\" not found or not working, please use Setting/Edit settings menu to enter a working one under \"GAMS and R\"" , "GGIG Warning", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		GamsStarter.s_id++;

		String cmd = new String();


		if (REngine != null){
			cmd = REngine.getCanonicalPath();
		}

		date = Calendar.getInstance().getTime();
		// The check is case-insensitive and matches anywhere, e.g. "model" becomes "model.R" but
		// "x.r" is kept.
		if(!RFile.toUpperCase().contains(".R")){
			RFile += ".R";
		}
		if(includeFile != null){
			includeFile = new File(includeFile).getAbsolutePath();
		}
		String[] cmdArgs;
		if(mode.equals("run")){
		// Builds "<R> <script> <include>" as an argument list, so a blank in a path stays in its
		// argument. The include part is the text "null" when no include file is set.
		cmdArgs = new String[] {cmd, new File(RFile).getAbsolutePath(), "" + includeFile};

		} else {
			cmdArgs = new String[] {cmd, "--version"};
		}
		// Backslashes become forward slashes, e.g. C:\R\bin becomes C:/R/bin.
		for (int i = 0; i < cmdArgs.length; i++) {
			cmdArgs[i] = cmdArgs[i].replace('\\', '/');
		}
				 
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkExec(cmdArgs[0]);
		}
		
		agpConsoleArea.setDisableAllMenuItems();
		agpConsoleArea.setMenuOpenStopTextFlow(true);
		agpConsoleArea.setNoCentextMenu(false);
		agpConsoleArea.myModellingFileType(".R");
		if(includeFile != null){
			agpConsoleArea.setMyIncgenFile(includeFile);
			agpConsoleArea.setMenuOpenIncgenEnabled(true);
		}
		if(RFile != null){
		// The script path is tried as given first, then relative to the work directory.
		if(new File(RFile).exists()){
			agpConsoleArea.setMySourceFilegams(RFile);
			agpConsoleArea.setMenuOpenModellingFileEnabled(true);
			agpConsoleArea.setMenuOpenIncgenEnabled(true);
			agpConsoleArea.setmyModellingFileType("R");
		} else if(new File(workDir+File.separator+RFile).exists()){
				agpConsoleArea.setMySourceFilegams(workDir+File.separator+RFile);
				agpConsoleArea.setMenuOpenModellingFileEnabled(true);
		}
		}
		agpConsoleArea.ini();

		GamsThread gamsThread = new GamsThread(cmdArgs, agpConsoleArea,null);
		gamsThread.execute();
		return gamsThread;

	}

	/**
	 * file containing the include parameter data
	 */
	private String includeFile = null;
	public void setIncludeFile(String includeFile) {
		this.includeFile = includeFile;
	}
	

}
