/*
 * Builds a GAMS command line from the configured engine, work, scratch, output and ref/exp
 * directories plus free-form options, and runs it on a thread pool as a GamsThread that reports to
 * a console area. Callers use the setters first; runAgpTask then assembles the command, copies the
 * include file into the output directory for numbered runs, points the console area's menu entries
 * at the listing, include and source files, and queues the thread. The console area and GAMS file
 * must be set before runAgpTask, which dereferences both. The static s_id counter is shared by all
 * instances and bumped once per run.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.utils.AgpCopyDirectory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * This is the "hook" into the GGIG system.  All actual workloads will be
 * executed via this class
 *     
 */
public class GamsStarter {
	/**
	 * setNumberOfProcessors shuts this pool down and replaces it; shutdown still lets threads
	 * already queued in the old pool finish.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(100);
	private File gamsEngine=null;                //Pfad zur gams.exe   
	private String gamsOptions="";              //Optionen zur gams.exe      
	private String workDir = null;             //SourceDirektory     
	private String outputDir = null;
	private String refExpDir=null;               //Dokumentationsverzeichnis
	private String msgString="";
	/**
	 * Only reported by the getter until setNumberOfProcessors is called; the initial pool has 100
	 * threads regardless.
	 */
	private int numberOfProcessors=10;
	private int processorSpeedRelative=100;
	private String scrDir;
	String gamsFile=null;
	String instance=null;
	
	public void setInstance(String instance) {
		this.instance = instance;
	}


	private boolean generateRefFile=true;
	private boolean generateExpFile=true;
	
	private BufferedWriter logFile;
	private BatchTaskHandler batchTaskHandler = null;
	//clear all options
	public void cleanOptions() {
		gamsOptions="";
	}

	//Hinzufügen einer GAMS-Option
	public void addGamsOption(String gamsOption) {
		// Each option gets a trailing space, e.g. adding "a=1" and "b=2" yields "a=1 b=2 ",
		// appended verbatim near the end of the command.
		gamsOptions+=gamsOption+" ";
	}
	public String getGamsOptions(){
		return gamsOptions;
	}

	private AgpConsoleArea agpConsoleArea=null;
	private String mode="compile";
	private Date date;
	private Date endDate;
	/**
	 * Normalised so runAgpTask's equals("compile") also matches values like "Compile ".
	 */
	public void setMode(String mode){this.mode=mode.toLowerCase().trim();}
	public String getMode(){return mode;}
	
	/**
	 * Static, so shared by every instance; runAgpTask increments it and hands the value to each
	 * thread, and setcurSId overwrites it.
	 */
	public static int s_id=0;
	private CountDownLatch  latch;
	public void setLatch(CountDownLatch  count) {
			this.latch=count;
	}


	private int id=-1;
	public int getId(){return id;}

	public void setId(int id) {
		this.id = id;
	}


	private String task=null;
	public void setTask(String task){this.task=task;}
	/**
	 * Assembles the command in a fixed order: engine, quoted source file and task, directories,
	 * listing/include copy, compile flag, error log, exp/ref files, log option, user options and
	 * finally a fallback listing name.
	 */
	public GamsThread  runAgpTask(boolean isMute) throws Exception{		
		s_id++;

		final GamsThread  gamsThread;
		String cmd=new String();
		if(gamsEngine!=null){
			// Without an engine the command begins directly with a space and the file argument.
			cmd=gamsEngine.getCanonicalPath();
		}
		date=Calendar.getInstance().getTime();

		// Ref and exp files default to the work directory when no separate directory was set.
		if(refExpDir==null&&workDir!=null){
			refExpDir=workDir;
		}
		//Dateiendung .gms ergänzen, wenn notwendig
		if (!gamsFile.toUpperCase().contains(".GMS"))
			gamsFile+=".gms";
		if(workDir!=null){
			// E.g. workDir "/m", gamsFile "run.gms", task "base" append: "/m/run.gms"
			// --task="base".
			cmd+=" \"" + workDir+File.separator+gamsFile + "\"" + " --task=\""+task+"\"";
		}else{
			cmd+=" "+gamsFile+ " --task=\""+task+"\"";			
		}
		
		//Auswahl des Scratch-Verzeichnisses
		if(!gamsOptions.toLowerCase().contains("scr=")&&scrDir!=null){
			//Wenn nicht schon über die Optionen gesetzt UND wenn das scratch-Verzeichnis gesetzt wurde
			//dann E/A über Scratch-Verzeichnis
			if(!gamsOptions.toLowerCase().contains("procdirpath=")){
				//Wenn nicht schon über die Optionen gesetzt...dann immer 
				//auch scheiben wir auch alle anderen dateien in 
				//das Scratch-Verzeichnis (typisch für Server runs)
				cmd+=" -scrdir=\""+scrDir+"\""+" --scrdir=\""+scrDir+"\"";
			}else{
				//...wenn ProcDir=... gesetzt, dann workdir=scrdir
				cmd+=" --scrdir=\""+scrDir+"\"";
			}
			// Work and current directory both point at the model folder so include files resolve
			// relative to it even when a scratch directory is used.
			if(workDir!=null){
				//...immer lies/suche Dateien in um die Gamsdatei herum (work == cur)
				cmd+=" -workdir=\""+workDir+"\""+" -curDir=\""+workDir+"\"";
			}
		}
		else if(workDir!=null){
			//Wenn scrdir NICHT gesetzt , dann lies alle notwendigen Dateien (auch include-Files) 
			//Relativ aus dem Arbeitsverzeichnis
			cmd+=" -workdir=\""+workDir+"\""+" -curDir=\""+workDir+"\"";
		}

		
		// Numbered runs write the listing to outputDir/<id>.lst and keep a copy of the include
		// file there; e.g. includeFileName "sub/inc.gms" with id 3 and "/" as separator gives
		// "sub_inc_3.gms", while a name without .gms gets ".3" appended.
		if(outputDir!=null&&getId()!=-1){
			cmd+=" -o=\""+outputDir+File.separator+id+".lst\"";
			String includeFileNameCopy=includeFileName.replace(File.separator, "_");
			if(includeFileNameCopy.toLowerCase().endsWith(".gms"))
				includeFileNameCopy=includeFileNameCopy.substring(0,includeFileNameCopy.length()-4)+"_"+id+".gms" ;
			else
				includeFileNameCopy+="."+id;
						
			AgpCopyDirectory.copyFiles(
				includeFile,
				outputDir+File.separator+includeFileNameCopy
				);
		}
		
		if(this.mode.equals("compile")){
			cmd+=" -a=c";
		}
		
		cmd+=" -errorLog=99";

		// Only the exp and ref file names below use the derived task, e.g. gamsFile "Model.GMS"
		// gives "model".
		if(task==null)
			task=gamsFile.toLowerCase().replace(".gms","");
		else
			task=task.replaceAll(" ", " ");//checka auf unsichtbare bytes
		if(generateExpFile) {
			// Old exp and ref files are deleted first so a file left from an earlier run is not
			// read as this run's output.
			File expFile = new File(refExpDir+File.separator+task+".exp");
			if (expFile.exists())
				expFile.delete();
			cmd += " -ef=\"" + expFile.getCanonicalPath() +"\"";
		}
		if(generateRefFile) {
			File refFile = new File(refExpDir+File.separator +task+".ref");
			if (refFile.exists())
				refFile.delete();
			cmd += " -rf=\"" + refFile.getAbsolutePath() + "\"";
		}
		cmd+=" -lo=3";
		if (gamsOptions!=null)
			cmd+=" "+gamsOptions;
		// The fallback applies only when no "-o=" appears anywhere, user options included; e.g.
		// gamsFile "run.gms" and instance "base case" give -o=run_base.lst.
		if (cmd.toLowerCase().indexOf("-o=")==-1){
			if (instance!=null){
				String stem=gamsFile;
				if (gamsFile.toUpperCase().endsWith(".GMS"))
					stem=stem.substring(0,stem.length()-4);
				cmd+=" -o="+stem+ "_" + instance.split(" ")[0].trim() + ".lst";
			}
		}
		
		// checkExec throws a SecurityException if an installed security manager forbids running
		// the command.
		SecurityManager sm=System.getSecurityManager();
		if(sm!=null){
			sm.checkExec(cmd);
		}
		
		String listFile=null;
		// The listing path is taken from the first "-o=" up to the first ".lst" with quotes
		// removed, e.g. -o="/out/3.lst" gives /out/3.lst; without -o= it is the GAMS file stem
		// plus ".lst".
		int start=cmd.toLowerCase().indexOf("-o=");
		int end=cmd.toLowerCase().indexOf(".lst");
		if(start>0&&end>0){
			listFile=cmd.substring(start+3, end+4).replace("\"", "");
		}else{
			end=gamsFile.toLowerCase().indexOf(".gms");
			listFile=gamsFile.substring(0,end)+".lst";
		}
		
		
		agpConsoleArea.setDisableAllMenuItems();

		// The listing menu is enabled only if the file is already readable, as given or relative
		// to workDir.
		if(listFile!=null){
			if(new File(listFile).canRead()){
				agpConsoleArea.setMyListFile(listFile);
				agpConsoleArea.setMenuOpenGamsLstEnabled(true);
			}else if(new File(workDir+File.separator+listFile).canRead()){
				agpConsoleArea.setMyListFile(workDir+File.separator+listFile);	
				agpConsoleArea.setMenuOpenGamsLstEnabled(true);
			}				
		}
		
		if(includeFile!=null){
			agpConsoleArea.setMyIncgenFile(includeFile);
			agpConsoleArea.setMenuOpenIncgenEnabled(true);
		}
		
		if(gamsFile!=null){
			if(new File(gamsFile).exists()){
				agpConsoleArea.setMySourceFilegams(gamsFile);
				agpConsoleArea.setMenuOpenModellingFileEnabled(true);
				agpConsoleArea.setmyModellingFileType("GMS");
			}else if(new File(workDir+File.separator+gamsFile).exists()){
				agpConsoleArea.setMySourceFilegams(workDir+File.separator+gamsFile);
				agpConsoleArea.setMenuOpenModellingFileEnabled(true);
			}			
		}
	
		agpConsoleArea.setMenuOpenStopTextFlow(true);
		agpConsoleArea.setNoCentextMenu(false);
		agpConsoleArea.myModellingFileType("GMS");	
		agpConsoleArea.ini();
		
		gamsThread=new GamsThread(cmd,agpConsoleArea,logFile);
		gamsThread.setDate(date);
		gamsThread.setId(id);
		gamsThread.setIntance(instance);
		gamsThread.setSId(s_id);
		gamsThread.setLatch(latch);
		// Submission is deferred to the event dispatch thread, so the thread is handed to
		// whichever pool is current then; the caller gets the handle before it starts.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				threadPool.execute( gamsThread);			
			}
		});
		return gamsThread;
		
	
	}
	
	
	/**
	 * Liest den String für den Pfad zur gams.exe und prüft ob die Datei 
	 * existiert und ausführbar ist.
	 * 
	 * @param gamsEngineString
	 * @return 0: Datei ist ok
	 * 		   1: Datei ist NICHT ok
	 */
	public int setGamsEngine(String gamsEngineString){
		// A null argument returns 1 without setting a message, so msgString keeps any earlier
		// text.
		int status=0;
		if(gamsEngineString==null){
			status=1;
		}
		else{
			gamsEngine=new  File(gamsEngineString);
			if(!gamsEngine.canExecute()){
				msgString="Cannot execute " + gamsEngineString ;
				status=1;
			}
		}
		return status;
	}
	public String getMsgString(){
		return msgString;
	}
	

	public void setLogFile(String logFileString) throws IOException {
		logFile=new BufferedWriter(new FileWriter(logFileString));
	}
	public void setWorkDir(String workDir) {
		try {
			// On an IOException the previous workDir is kept and only a stack trace is printed.
			this.workDir=new File(workDir).getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public String getWorkDir(){
		return this.workDir;
	}
	
	public String getOutputDir(){
		return this.outputDir;
	}
	
	public void setOutputDir(String copyDir) {
		this.outputDir=copyDir;
	}

	public void setExpRefDir(String docDir) {
		if(docDir==null)
			return;
		try {
			// Null is ignored and a failure to resolve the path leaves the previous directory
			// silently in place.
			refExpDir=new File(docDir).getCanonicalPath();
		} catch (Exception e) {
		}
	}
	public int getProcessorSpeedRelative() {
		return processorSpeedRelative;
	}
	public void setProcessorSpeedRelative(int setting) {
		this.processorSpeedRelative=setting;
	}

	public int getNumberOfProcessors() {
		return numberOfProcessors;
	}
	public void setNumberOfProcessors(int noProc) {
		this.threadPool.shutdown();
		this.threadPool =Executors.newFixedThreadPool(noProc);
		this.numberOfProcessors=noProc;
	}
	public File getGamsEngine() {
		return this.gamsEngine;
	}
	public String getScrDir() {
		return scrDir;
	}
	public String getDocDir() {
		// Mirrors runAgpTask, which also falls back to workDir when no ref/exp directory was set.
		if(this.refExpDir==null)//Wenn nicht gesetzt
			return this.workDir;
		else
			return this.refExpDir;
	}
	/**
	 * Wenn LEER= "" oder null, dann null, sonst setze
	 * @param v
	 */
	public void setScrDir(String v) {
		// Null or empty clears the scratch directory; otherwise it is created with any missing
		// parents before its canonical path is stored.
		if(v==null)
			this.scrDir = null;
		else if(v.isEmpty())
			this.scrDir = null;
		else{
			File dest=new File(v);
			dest.mkdirs();
			try {
				this.scrDir =new File(v).getCanonicalPath();
			} catch (Exception e) {
			}			
		}
	}

	public void killGamsOptions() {
		this.gamsOptions="";
	}

	public boolean hasAgpConsoleArea() {
		if(this.agpConsoleArea!=null)
			return true;
		else
			return false;
	}
	public void setAgpConsoleArea(AgpConsoleArea agpConsoleArea) {
		this.agpConsoleArea=agpConsoleArea;		
	}
	
	public void setGenerateRefFile(boolean generateRefFile) {
		this.generateRefFile = generateRefFile;
	}
	public void setGenerateExpFile(boolean generateExpFile) {
		this.generateExpFile = generateExpFile;
	}
	public String getGamsFile() {
		return gamsFile;
	}
	public void setGamsFile(String gamsFile) {
		this.gamsFile = gamsFile;
	}
	private String includeFile=null;
	public void setIncludeFile(String includeFile) {
		this.includeFile=includeFile;
		
	}	
	private String includeFileName=null;
	public void setIncludeFileName(String includeFileName) {
		this.includeFileName=includeFileName;		
	}

	public void setBatchTaskHandler(BatchTaskHandler batchTaskHandler) {
		this.batchTaskHandler = batchTaskHandler;
	}

	public BatchTaskHandler getBatchTaskHandler() {
		return batchTaskHandler;
	}

	public void setDate(Date date) {
		this.date=date;
	}
	public void setEndDate(Date date) {
			this.endDate=date;
	}
	public Date getEndDate() {
		return endDate;
	}
	public Date getStartDate() {
		return date;
	}
	public void setcurSId(int sId) {
		// Resets the static counter for all instances, so the next run's id becomes sId + 1.
		s_id=sId;
	}


}
