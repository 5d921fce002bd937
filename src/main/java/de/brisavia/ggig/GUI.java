package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpBottomInfoPanel;
import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.GUIElements.GuiHelperFunctions;
import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpMinMax;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The main window of the program. It loads the ini file (and its
 * default ini), shows the worksteps and tasks defined there, builds the control panel of the
 * current task with ComponentParser, holds the console and the bottom info panel, and runs the
 * tasks: the run orchestration (startGams, startR, startParallel, collectParallel, stopGams)
 * fills GamsStarter or RStarter, writes the include file with IncludeFileGenerator, waits for
 * the return code and writes the report row with TaskHTMLReporter. BatchExecution drives the
 * same members from a batch file.
 */
public class GUI implements AgpGUIInterface {

	/**
	 * the frame the GUI lives in (menu bar, title, dialogs)
	 */
	public JFrame parentFrame;

	/**
	 * set when the ini file names directories that do not exist
	 */
	public boolean iniError = false;

	private AgpCapriIniFile iniFile;
	private ComponentParser componentParser;
	private TaskParser taskParser;
	private HelpMenuItemParser helpMenuItemParser;
	private GigTopMenuBar gigTopMenuBar;

	private AgpConsoleArea agpConsoleArea;
	private AgpBottomInfoPanel agpBottomInfoPanel;

	/** the whole content of the frame */
	private JPanel mainPanel;
	/** worksteps and tasks on the left */
	private JPanel workstepPanel;
	/** controls of the current task, the run buttons and the console */
	private JPanel taskPanel;
	private JTabbedPane tabbedPane;
	/** holds the run buttons of the task panel */
	private JPanel buttonPanel;
	private JLabel taskLabel;
	private AgpPushButton compileButton;
	private AgpPushButton runButton;
	private AgpPushButton stopButton;
	/** the component shown in the centre instead of the task panel (see reArrangeBeforeOpening) */
	private JComponent openedPanel = null;

	private ParsedTask currentTask = null;
	private String currentWorkstep = null;
	private boolean hasGAMS = false;
	private String[] args = null;
	private Font compFont = null;
	private Color backgroundColor = AgpGUIColors.creme;
	private String missingDirs = "";

	private TaskHTMLReporter taskHTMLReporter = null;

	/** starters of the runs begun from the task panel buttons */
	private GamsStarter guiGamsStarter = null;
	private RStarter guiRStarter = null;

	/** runs still going, the last one is the current one */
	private final Vector<GamsThread> runningThreads = new Vector<GamsThread>();

	/** set between startParallel and collectParallel */
	private boolean parallel = false;
	/** runs started since startParallel */
	private final List<ParallelRun> parallelRuns = new ArrayList<ParallelRun>();

	/**
	 * What is needed to write the report row of a parallel run once it has ended: the starter's
	 * settings at start (the starter itself goes on to the next run) and the cells written at
	 * start.
	 */
	private static class ParallelRun {
		GamsThread thread;
		StringWriter entry;
		int id;
		String mode;
		String options;
		String workDir;
		String outputDir;
		java.util.Date startDate;
		BatchTaskHandler batchTaskHandler;
		AgpConsoleArea console;
	}

	/**
	 * A JFileChooser takes a while to build; it is prepared in the background once and handed
	 * out by getFutureFileChooser.
	 */
	private static Future<JFileChooser> futureFileChooser = null;

	private static final ExecutorService fileChooserExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "file chooser");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * @return a file chooser, prepared in the background on first use of the GUI
	 */
	public static synchronized JFileChooser getFutureFileChooser() {
		JFileChooser chooser = null;
		if (futureFileChooser != null) {
			try {
				chooser = futureFileChooser.get();
			} catch (Exception e) {
				chooser = null;
			}
		}
		prepareFileChooser();
		if (chooser == null)
			chooser = new JFileChooser();
		return chooser;
	}

	private static synchronized void prepareFileChooser() {
		futureFileChooser = fileChooserExecutor.submit(new Callable<JFileChooser>() {
			public JFileChooser call() {
				return new JFileChooser();
			}
		});
	}

	/**
	 * Builds the GUI inside the given frame from an ini file and its default ini file.
	 *
	 * @param parent
	 *            the frame: gets the menu bar, the title and the GUI's panel as content
	 * @param iniFileName
	 *            the user's ini file (written when settings are saved)
	 * @param defaultIni
	 *            the ini file with the definitions and defaults
	 * @param showFrame
	 *            true: the GUI sizes and shows the frame itself and saves the settings when
	 *            the window is closed (interactive start)
	 * @param batchMode
	 *            true: started for batch execution (BatchExecution's main): the panels are
	 *            built but not put into the frame, which shows the batch execution panel
	 */
	public GUI(JFrame parent, String iniFileName, String defaultIni, boolean showFrame, boolean batchMode) {
		parentFrame = parent;
		prepareFileChooser();
		iniFile = new AgpCapriIniFile(iniFileName, defaultIni);
		checkDirectories();

		String lf = iniFile.getProperty("LF");
		if (lf != null)
			applyLF(lf);

		compFont = fontFromIni();
		parentFrame.setFont(compFont);

		taskParser = new TaskParser(iniFile);
		componentParser = new ComponentParser(iniFile);
		componentParser.setFont(compFont);
		helpMenuItemParser = new HelpMenuItemParser(iniFile);
		setHasGAMS(checkGams());

		agpConsoleArea = new AgpConsoleArea();
		agpConsoleArea.setEditor(iniFile.getProperty("editor"));
		agpBottomInfoPanel = new AgpBottomInfoPanel();

		buildMainPanel();
		if (!batchMode)
			parentFrame.getContentPane().add(mainPanel, BorderLayout.CENTER);
		gigTopMenuBar = new GigTopMenuBar(this, iniFile);
		parentFrame.setJMenuBar(gigTopMenuBar);
		showTitle();
		updateBottomInfo();

		buildWorkstepPanel();

		if (showFrame) {
			parentFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			parentFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					saveSettings();
					System.exit(0);
				}
			});
			Dimension d = null;
			try {
				d = iniFile.getDimensionProperty("guiSize");
			} catch (Exception e) {
				d = null;
			}
			if (d != null)
				parentFrame.setSize(d);
			else
				parentFrame.setSize(new Dimension(1200, 800));
			parentFrame.setLocationRelativeTo(null);
			GuiHelperFunctions.setRenderingHints(parentFrame);
			parentFrame.setVisible(true);
			if (iniError && !batchMode)
				showResultDirWarning();
		}
	}

	/**
	 * Opens the window on the ini file and default ini file given as arguments.
	 */
	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				String ini = args.length > 0 ? args[0] : null;
				String defaultIni = args.length > 1 ? args[1] : null;
				GUI gui = new GUI(frame, ini, defaultIni, true, false);
				gui.setArgs(args);
			}
		});
	}

	// ------------------------------------------------------------------------------------------
	// building the window
	// ------------------------------------------------------------------------------------------

	/**
	 * Shows the tool name of the settings and the model folder in the title of the window.
	 */
	private void showTitle() {
		setTitle(toolName() + "GUI [" + iniFile.getProperty("modelDir") + "]");
	}

	private String toolName() {
		String toolName = iniFile.getProperty("toolName");
		if (toolName == null)
			return "";
		return toolName + " ";
	}

	/**
	 * A font given by the keys font, fontFamily, fontStyle and fontSize, else the look and
	 * feel's font.
	 */
	private Font fontFromIni() {
		Font f = UIManager.getFont("ComboBox.font");
		if (iniFile.getProperty("font") != null) {
			try {
				f = new Font(iniFile.getProperty("fontFamily"), Integer.parseInt(iniFile.getProperty("fontStyle")),
						Integer.parseInt(iniFile.getProperty("fontSize")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (f == null)
			f = new Font("Dialog", Font.PLAIN, 12);
		return f;
	}

	/**
	 * iniError is set when one of the directories listed in defaultDirs does not exist.
	 */
	private void checkDirectories() {
		iniError = false;
		missingDirs = "";
		String defaultDirs = iniFile.getProperty("defaultDirs");
		if (defaultDirs == null)
			return;
		for (String dir : defaultDirs.split(",")) {
			String value = iniFile.getProperty(dir.trim() + "Dir");
			if (value == null || value.isEmpty() || !new File(value).isDirectory()) {
				iniError = true;
				missingDirs += "\n  " + dir.trim() + "Dir = " + value;
			}
		}
	}

	private boolean checkGams() {
		String gamsExe = iniFile.getProperty("gamsExe");
		return gamsExe != null && new File(gamsExe).canExecute();
	}

	private void buildMainPanel() {
		mainPanel = new JPanel(new BorderLayout());

		workstepPanel = new JPanel();
		workstepPanel.setLayout(new BoxLayout(workstepPanel, BoxLayout.PAGE_AXIS));
		workstepPanel.setBackground(backgroundColor);
		JScrollPane workstepScroll = new JScrollPane(workstepPanel);
		workstepScroll.setPreferredSize(new Dimension(230, 400));
		workstepScroll.setBorder(BorderFactory.createEmptyBorder());

		tabbedPane = new JTabbedPane();

		taskLabel = new JLabel(" ");
		taskLabel.setForeground(AgpGUIColors.veryDarkBlue);
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(taskLabel);
		compileButton = new AgpPushButton("Compile GAMS");
		compileButton.setName("compileButton");
		compileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runCurrentTask("compile");
			}
		});
		runButton = new AgpPushButton("Run GAMS");
		runButton.setName("runButton");
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runCurrentTask("run");
			}
		});
		stopButton = new AgpPushButton("Stop");
		stopButton.setName("stopButton");
		stopButton.setEnabled(false);
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopGams();
			}
		});
		buttonPanel.add(compileButton);
		buttonPanel.add(runButton);
		buttonPanel.add(stopButton);
		// results of the task (fileMask, gdxSymbol, dimensions and xmlTableDef of the task) in the data viewer
		AgpPushButton resultsButton = new AgpPushButton("Show results");
		resultsButton.setName("resultsButton");
		resultsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (currentTask != null)
					AgpGDXViewer.showTaskResults(GUI.this, parentFrame, currentTask);
			}
		});
		buttonPanel.add(resultsButton);

		JPanel upper = new JPanel(new BorderLayout());
		upper.add(tabbedPane, BorderLayout.CENTER);
		upper.add(buttonPanel, BorderLayout.SOUTH);

		JScrollPane console = agpConsoleArea.getConsoleAreaScrollPane();
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, upper, console);
		split.setResizeWeight(0.75);
		split.setOneTouchExpandable(true);

		taskPanel = new JPanel(new BorderLayout());
		taskPanel.add(split, BorderLayout.CENTER);

		mainPanel.add(workstepScroll, BorderLayout.WEST);
		mainPanel.add(taskPanel, BorderLayout.CENTER);
		mainPanel.add(agpBottomInfoPanel, BorderLayout.SOUTH);
	}

	private void updateBottomInfo() {
		agpBottomInfoPanel.setIniFileName(iniFile.getIniFile());
		agpBottomInfoPanel.setUserName(String.valueOf(iniFile.getProperty("userName")));
		agpBottomInfoPanel.setUserType(String.valueOf(iniFile.getProperty("userType")));
		String version = iniFile.getProperty("version");
		agpBottomInfoPanel.setVersion(version == null ? "" : version);
	}

	private boolean allowedForUser(ParsedTask pt) {
		String userType = iniFile.getProperty("userType");
		if (userType == null || userType.isEmpty() || userType.equalsIgnoreCase("debugger"))
			return true;
		String levels = pt.getUserLevels();
		return levels.toLowerCase().contains("all") || levels.toLowerCase().contains(userType.toLowerCase());
	}

	private List<String> tasksOf(ParsedWorkstep pw) {
		List<String> tasks = new ArrayList<String>();
		Iterator<String> it = taskParser.getTaskNames(pw);
		while (it.hasNext()) {
			String name = it.next();
			ParsedTask pt = taskParser.getTask(name);
			if (pt != null && allowedForUser(pt))
				tasks.add(name);
		}
		return tasks;
	}

	/**
	 * Rebuilds the left panel: one button per workstep and, below, one radio button per task of
	 * the current workstep; then the panel of the current task.
	 */
	public void buildWorkstepPanel() {
		workstepPanel.removeAll();

		// current task: kept if still known, else the stored one, else the first one
		String taskName = currentTask != null ? currentTask.getName() : iniFile.getProperty("curTask");
		if (taskName != null && taskParser.getTask(taskName) == null)
			taskName = null;

		Iterator<String> worksteps = taskParser.getWorkstepNames();
		ParsedWorkstep pw = null;
		if (worksteps != null) {
			if (taskName != null)
				pw = taskParser.getWorkstepForTask(taskName);
			if (pw == null && currentWorkstep != null)
				pw = taskParser.getWorkstep(currentWorkstep);
			if (pw == null && iniFile.getProperty("curWorkstep") != null)
				pw = taskParser.getWorkstep(iniFile.getProperty("curWorkstep"));

			JPanel wsPanel = new JPanel();
			wsPanel.setLayout(new BoxLayout(wsPanel, BoxLayout.PAGE_AXIS));
			wsPanel.setOpaque(false);
			wsPanel.setBorder(new AgpGrayTitledBorder("Worksteps", compFont));
			ButtonGroup wsGroup = new ButtonGroup();
			while (worksteps.hasNext()) {
				final String wsName = worksteps.next();
				final ParsedWorkstep ws = taskParser.getWorkstep(wsName);
				if (tasksOf(ws).isEmpty())
					continue;
				if (pw == null)
					pw = ws;
				JToggleButton b = new JToggleButton(wsName);
				b.setName("workstep:" + wsName);
				b.setFont(compFont);
				b.setAlignmentX(Component.LEFT_ALIGNMENT);
				b.setMaximumSize(new Dimension(Integer.MAX_VALUE, b.getPreferredSize().height));
				b.setSelected(ws == pw);
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setWorkstep(wsName);
					}
				});
				wsGroup.add(b);
				wsPanel.add(b);
			}
			wsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			wsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, wsPanel.getPreferredSize().height));
			workstepPanel.add(wsPanel);
		}

		List<String> tasks = tasksOf(pw);
		if (taskName == null || !tasks.contains(taskName))
			taskName = tasks.isEmpty() ? null : tasks.get(0);
		currentWorkstep = pw == null ? null : pw.getName();

		JPanel tPanel = new JPanel();
		tPanel.setLayout(new BoxLayout(tPanel, BoxLayout.PAGE_AXIS));
		tPanel.setOpaque(false);
		tPanel.setBorder(new AgpGrayTitledBorder(pw == null ? "Tasks" : "Tasks of " + pw.getName(), compFont));
		ButtonGroup taskGroup = new ButtonGroup();
		for (final String name : tasks) {
			ParsedTask pt = taskParser.getTask(name);
			JRadioButton b = new JRadioButton(name);
			b.setName("task:" + name);
			b.setFont(compFont);
			b.setOpaque(false);
			b.setToolTipText(pt.getToolTipText());
			if (!pt.getPdfLink().isEmpty())
				HelpSystem.registerHelp(b, pt.getPdfLink());
			b.setSelected(name.equals(taskName));
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setTaskPanel(name, true);
				}
			});
			taskGroup.add(b);
			tPanel.add(b);
		}
		tPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		tPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, tPanel.getPreferredSize().height));
		workstepPanel.add(tPanel);
		workstepPanel.add(Box.createVerticalGlue());
		workstepPanel.revalidate();
		workstepPanel.repaint();

		if (taskName != null)
			setTaskPanel(taskName, false);
	}

	/**
	 * Switches to a workstep and to its first task.
	 */
	private void setWorkstep(String name) {
		ParsedWorkstep pw = taskParser.getWorkstep(name);
		if (pw == null)
			return;
		List<String> tasks = tasksOf(pw);
		if (tasks.isEmpty())
			return;
		storeCurrentSettings();
		currentWorkstep = name;
		currentTask = taskParser.getTask(tasks.get(0));
		iniFile.setProperty("curTask", currentTask.getName());
		iniFile.setProperty("curWorkstep", name);
		buildWorkstepPanel();
	}

	/**
	 * Keeps the values shown for the current task in the ini file.
	 */
	private void storeCurrentSettings() {
		if (currentTask != null && componentParser.hasTabbedPane() && iniFile.getIniFile() != null) {
			componentParser.setTask(currentTask.getName());
			componentParser.storeSettings(false);
		}
	}

	/**
	 * Makes a task the current one (ini keys curTask and curWorkstep) without building its
	 * panel.
	 */
	public void setCurrentTask(String taskName) {
		ParsedTask pt = taskParser.getTask(taskName);
		if (pt == null)
			return;
		currentTask = pt;
		iniFile.setProperty("curTask", taskName);
		ParsedWorkstep pw = taskParser.getWorkstepForTask(taskName);
		if (pw != null) {
			currentWorkstep = pw.getName();
			iniFile.setProperty("curWorkstep", pw.getName());
		}
	}

	public ParsedTask getCurrentTask() {
		return currentTask;
	}

	/**
	 * Builds the control panel of a task.
	 *
	 * @param taskName
	 *            the task to show
	 * @param storeSettings
	 *            true: the values of the task shown so far are stored in the ini file first
	 */
	public void setTaskPanel(String taskName, boolean storeSettings) {
		if (taskName == null || taskParser.getTask(taskName) == null)
			return;
		if (storeSettings)
			storeCurrentSettings();
		setCurrentTask(taskName);
		componentParser.setTask(taskName);
		componentParser.buildComponents(taskName, backgroundColor, false, true, false);
		componentParser.buildTabbedPane(toolName().trim(), tabbedPane, taskName, backgroundColor);
		taskLabel.setText(taskName + " : ");
		taskLabel.setFont(compFont);
		updateRunButtons(true);
		if (openedPanel == null) {
			taskPanel.revalidate();
			taskPanel.repaint();
		}
	}

	private boolean isRTask() {
		return currentTask != null && currentTask.getType().equals("r");
	}

	/**
	 * Sets text and state of the run buttons for the current task.
	 *
	 * @param idle
	 *            true when no run of the panel is going on
	 */
	private void updateRunButtons(boolean idle) {
		boolean r = isRTask();
		compileButton.setText(r ? "Check R" : "Compile GAMS");
		runButton.setText(r ? "Run R" : "Run GAMS");
		boolean canRun = currentTask != null;
		compileButton.setEnabled(idle && canRun && controlsEnabled);
		runButton.setEnabled(idle && canRun && controlsEnabled);
		stopButton.setEnabled(!idle);
		stopButton.setBackground(null);
	}

	/**
	 * Starts the current task from the task panel in a background thread (the run is waited
	 * for there, not on the event thread).
	 */
	private void runCurrentTask(final String mode) {
		if (currentTask == null)
			return;
		storeCurrentSettings();
		agpConsoleArea.clear();
		updateRunButtons(false);
		final boolean r = isRTask();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					if (r) {
						if (guiRStarter == null)
							guiRStarter = new RStarter();
						startR(mode, agpConsoleArea, guiRStarter, -1);
					} else {
						if (guiGamsStarter == null)
							guiGamsStarter = new GamsStarter();
						startGams(mode, agpConsoleArea, guiGamsStarter, -1);
					}
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updateRunButtons(true);
						}
					});
				}
			}
		}, "task run");
		t.setDaemon(true);
		t.start();
	}

	// ------------------------------------------------------------------------------------------
	// running tasks
	// ------------------------------------------------------------------------------------------

	private String taskFileName(String name) {
		return name.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	/**
	 * The directory GAMS and R work in: the task's curDir (relative to modelDir unless
	 * absolute), else modelDir.
	 */
	private String workDirFor(ParsedTask pt) {
		String modelDir = iniFile.getProperty("modelDir");
		if (modelDir == null)
			modelDir = ".";
		String curDir = pt.getCurDir();
		if (curDir != null && !curDir.trim().isEmpty()) {
			curDir = iniFile.replaceDirs(curDir.trim());
			File f = new File(curDir);
			if (!f.isAbsolute())
				f = new File(modelDir, curDir);
			return f.getPath();
		}
		return modelDir;
	}

	/**
	 * The include file of a task: its incFile key, relative to incgenDir (if set) or to the
	 * work directory; without incFile "incgen/<task>.gms" (".R" for R tasks).
	 */
	private String includeFileName(ParsedTask pt, boolean r) {
		String name = pt.getIncFile();
		if (name == null || name.trim().isEmpty())
			name = "incgen" + File.separator + taskFileName(pt.getName()) + (r ? ".R" : ".gms");
		return iniFile.replaceDirs(name.trim());
	}

	private File includeFile(ParsedTask pt, boolean r, String workDir) {
		String name = includeFileName(pt, r);
		File f = new File(name);
		if (!f.isAbsolute()) {
			String incgenDir = iniFile.getProperty("incgenDir");
			f = new File(incgenDir != null && !incgenDir.isEmpty() ? incgenDir : workDir, name);
		}
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		return f.getAbsoluteFile();
	}

	/**
	 * Runs the current task with GAMS: fills the GamsStarter (engine, work and scratch
	 * directory, GAMS file, options, mode, id, include file and name, instance, latch), writes
	 * the include file, starts GAMS, and, unless startParallel is in force, waits for the return
	 * code, runs gdxdiff where the batch asks for it and writes the report row. Must not be
	 * called on the event thread when waiting.
	 *
	 * @param mode
	 *            "compile" or "run"
	 * @param console
	 *            the console the output goes to
	 * @param gamsStarter
	 *            the starter to fill
	 * @param id
	 *            number of the run in a batch (listing id.lst in the output directory), -1 for
	 *            a single run
	 * @return the GAMS return code, -1 if GAMS could not be started or the run is parallel
	 */
	public int startGams(String mode, AgpConsoleArea console, GamsStarter gamsStarter, int id) {
		ParsedTask pt = currentTask;
		AgpCapriIniFile ini = getIniFile();
		if (pt == null) {
			console.newLineOnConsole("error No task selected\n");
			return -1;
		}
		gamsStarter.setAgpConsoleArea(console);
		if (gamsStarter.getGamsEngine() == null || !gamsStarter.getGamsEngine().canExecute()) {
			if (gamsStarter.setGamsEngine(ini.getProperty("gamsExe")) != 0) {
				console.newLineOnConsole("error Cannot execute GAMS '" + ini.getProperty("gamsExe")
						+ "', please enter it under Settings / Edit settings\n");
				return -1;
			}
		}
		String workDir = workDirFor(pt);
		gamsStarter.setWorkDir(workDir);
		workDir = gamsStarter.getWorkDir();
		gamsStarter.setScrDir(ini.getProperty("scratchDir"));
		gamsStarter.setGamsFile(ini.replaceDirs(pt.getGamsFile()));
		gamsStarter.setTask(pt.getName());
		gamsStarter.setMode(mode);
		gamsStarter.setId(id);
		gamsStarter.cleanOptions();
		String options = ini.getProperty("gamsOptions");
		if (options != null && !options.trim().isEmpty())
			gamsStarter.addGamsOption(ini.replaceInternalValues(options.trim()));
		if (pt.getGamsOptions() != null && !pt.getGamsOptions().trim().isEmpty())
			gamsStarter.addGamsOption(ini.replaceInternalValues(pt.getGamsOptions().trim()));
		String instance = pt.getInstancesString();
		gamsStarter.setInstance(instance == null || instance.isEmpty() ? null : instance);

		File incFile = includeFile(pt, false, workDir);
		gamsStarter.setIncludeFile(incFile.getPath());
		gamsStarter.setIncludeFileName(includeFileName(pt, false));
		IncludeFileGenerator.generateGAMSIncludeFile(this, ini.getProperty("batchname"), incFile.getPath(), ini, pt,
				componentParser);
		notify("");

		CountDownLatch latch = parallel ? new CountDownLatch(1) : null;
		gamsStarter.setLatch(latch);

		StringWriter entry = null;
		if (taskHTMLReporter != null) {
			taskHTMLReporter.setComponentParser(componentParser);
			try {
				entry = taskHTMLReporter.generateStartEntryGR(ini, gamsStarter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		GamsThread gamsThread;
		try {
			gamsThread = gamsStarter.runAgpTask(false);
		} catch (Exception e) {
			e.printStackTrace();
			console.newLineOnConsole("error " + e + "\n");
			return -1;
		}
		runningThreads.add(gamsThread);

		if (parallel) {
			ParallelRun run = new ParallelRun();
			run.thread = gamsThread;
			run.entry = entry;
			run.id = id;
			run.mode = gamsStarter.getMode();
			run.options = gamsStarter.getGamsOptions();
			run.workDir = gamsStarter.getWorkDir();
			run.outputDir = gamsStarter.getOutputDir();
			run.startDate = gamsStarter.getStartDate();
			run.batchTaskHandler = gamsStarter.getBatchTaskHandler();
			run.console = console;
			synchronized (parallelRuns) {
				parallelRuns.add(run);
			}
			// the next run rewrites the include file, so this one must have read it first
			if (!SwingUtilities.isEventDispatchThread())
				try {
					latch.await();
				} catch (InterruptedException e) {
				}
			return -1;
		}

		int rc = waitFor(gamsThread);
		runningThreads.remove(gamsThread);
		gamsStarter.setEndDate(gamsThread.getEndDate());
		String gdxDiffLines = "";
		if (gamsStarter.getBatchTaskHandler() != null)
			gdxDiffLines = gamsStarter.getBatchTaskHandler().executeGdxdiff(id, rc);
		String abortMessage = console.getLastAbortMessage();
		String errorLines = console.getErrorLines();
		if (taskHTMLReporter != null) {
			try {
				taskHTMLReporter.generateBatchEntry(ini, gamsStarter, gdxDiffLines, abortMessage, errorLines, entry,
						rc);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rc;
	}

	/**
	 * Waits until the run has ended and returns its return code.
	 */
	private int waitFor(GamsThread gamsThread) {
		if (SwingUtilities.isEventDispatchThread()) {
			// the run is queued on the event thread, so it cannot be waited for here
			return -1;
		}
		try {
			gamsThread.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gamsThread.getGamsRC();
	}

	/**
	 * Runs the current task with R: the script is the task's gamsFile in the work directory, the
	 * include file is written by IncludeFileGenerator.generateRIncludeFile and handed to the
	 * script as its argument. Waits for the return code and writes the report row.
	 *
	 * @param mode
	 *            "run", or "compile" (which only asks R for its version)
	 * @return the return code of R, -1 if R could not be started
	 */
	public int startR(String mode, AgpConsoleArea console, RStarter rStarter, int id) {
		ParsedTask pt = currentTask;
		AgpCapriIniFile ini = getIniFile();
		if (pt == null) {
			console.newLineOnConsole("error No task selected\n");
			return -1;
		}
		rStarter.setAgpConsoleArea(console);
		if (rStarter.getREngine() == null || !rStarter.getREngine().canExecute()) {
			if (rStarter.setREngine(ini.getProperty("rExe")) != 0) {
				console.newLineOnConsole("error Cannot execute R '" + ini.getProperty("rExe")
						+ "', please enter it under Settings / Edit settings\n");
				return -1;
			}
		}
		String workDir = workDirFor(pt);
		rStarter.setWorkDir(workDir);
		workDir = rStarter.getWorkDir();
		rStarter.setScrDir(ini.getProperty("scratchDir"));
		rStarter.setMode(mode);
		rStarter.setId(id);
		rStarter.setTask(pt.getName());
		String script = ini.replaceDirs(pt.getGamsFile());
		File scriptFile = new File(script);
		if (!scriptFile.isAbsolute())
			scriptFile = new File(workDir, script);
		rStarter.setRFile(scriptFile.getPath());

		File incFile = includeFile(pt, true, workDir);
		rStarter.setIncludeFile(incFile.getPath());
		IncludeFileGenerator.generateRIncludeFile(this, ini.getProperty("batchname"), incFile.getPath(), ini, pt,
				componentParser);
		notify("");

		GamsThread thread;
		try {
			thread = rStarter.runAgpTask(false);
		} catch (Exception e) {
			e.printStackTrace();
			console.newLineOnConsole("error " + e + "\n");
			return -1;
		}
		if (thread == null)
			return -1;
		runningThreads.add(thread);
		int rc = waitFor(thread);
		runningThreads.remove(thread);
		if (taskHTMLReporter != null) {
			try {
				taskHTMLReporter.setComponentParser(componentParser);
				taskHTMLReporter.generateBatchEntryR(ini, rStarter, "", null, rc);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rc;
	}

	/**
	 * From now on startGams starts runs without waiting for them, until collectParallel.
	 */
	public void startParallel() {
		parallel = true;
		synchronized (parallelRuns) {
			parallelRuns.clear();
		}
	}

	/**
	 * Waits for all runs started since startParallel, writes their report rows and goes back
	 * to one run after the other.
	 *
	 * @param stopOnError
	 *            true: a run ending with a return code other than 0 stops the batch execution
	 *            after this step
	 */
	public void collectParallel(boolean stopOnError) {
		parallel = false;
		List<ParallelRun> runs;
		synchronized (parallelRuns) {
			runs = new ArrayList<ParallelRun>(parallelRuns);
			parallelRuns.clear();
		}
		boolean error = false;
		BatchTaskHandler handler = null;
		for (ParallelRun run : runs) {
			int rc = waitFor(run.thread);
			runningThreads.remove(run.thread);
			if (rc != 0)
				error = true;
			if (run.batchTaskHandler != null)
				handler = run.batchTaskHandler;
			String gdxDiffLines = "";
			if (run.batchTaskHandler != null)
				gdxDiffLines = run.batchTaskHandler.executeGdxdiff(run.id, rc);
			if (taskHTMLReporter != null) {
				GamsStarter done = new GamsStarter();
				done.setWorkDir(run.workDir);
				done.setMode(run.mode);
				done.addGamsOption(run.options.trim());
				done.setId(run.id);
				done.setOutputDir(run.outputDir);
				done.setDate(run.startDate);
				done.setEndDate(run.thread.getEndDate());
				try {
					taskHTMLReporter.generateBatchEntry(getIniFile(), done, gdxDiffLines,
							run.console.getLastAbortMessage(), run.console.getErrorLines(), run.entry, rc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (error && stopOnError && handler != null)
			handler.stop();
	}

	/**
	 * Stops all runs going on.
	 */
	public void stopGams() {
		stopGams(true);
	}

	/**
	 * Stops GAMS: the first call ends the process, a second call for the same run kills it
	 * after five seconds if it still runs.
	 *
	 * @param all
	 *            true: every run going on, false: only the current (last started) one
	 */
	public void stopGams(boolean all) {
		List<GamsThread> toStop = new ArrayList<GamsThread>();
		synchronized (runningThreads) {
			if (all)
				toStop.addAll(runningThreads);
			else if (!runningThreads.isEmpty())
				toStop.add(runningThreads.lastElement());
		}
		for (GamsThread t : toStop) {
			try {
				t.stopGams(stopButton, 5);
			} catch (Exception e) {
				// the process has not started yet or has already ended
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forgets runs and parallel state (before and after a batch execution).
	 */
	public void resetThreads() {
		runningThreads.clear();
		parallel = false;
		synchronized (parallelRuns) {
			parallelRuns.clear();
		}
	}

	public void setTaskHTMLReporter(TaskHTMLReporter taskHTMLReporter) {
		this.taskHTMLReporter = taskHTMLReporter;
	}

	// ------------------------------------------------------------------------------------------
	// settings, projects, look and feel, fonts
	// ------------------------------------------------------------------------------------------

	public JFrame getParent() {
		return parentFrame;
	}

	public AgpCapriIniFile getIniFile() {
		return iniFile;
	}

	@Override
	public AgpCapriIniFile getAgpCapriIniFile() {
		return iniFile;
	}

	public void setIniFile(AgpCapriIniFile iniFile) {
		this.iniFile = iniFile;
	}

	public ComponentParser getComponentParser() {
		return componentParser;
	}

	public TaskParser getTaskParser() {
		return taskParser;
	}

	public HelpMenuItemParser getHelpMenuItemParser() {
		return helpMenuItemParser;
	}

	public void ensureDefaults() {
		iniFile.ensureDefaults();
	}

	/**
	 * Stores the values of the current task and the views of the task results shown in place of
	 * the task panel, and writes the ini file.
	 */
	private void saveSettings() {
		storeCurrentSettings();
		if (openedPanel instanceof de.brisavia.tableView.AgpSpread)
			((de.brisavia.tableView.AgpSpread) openedPanel).storeSettings();
		if (parentFrame.isShowing())
			iniFile.setDimensionProperty("guiSize", parentFrame.getSize());
		iniFile.saveIniFile();
	}

	/**
	 * The projects: one for each file project_&lt;name&gt;_default.ini in the working directory,
	 * with "none" in front when there is any.
	 */
	public Iterator<String> getProjects() {
		TreeSet<String> names = new TreeSet<String>();
		File[] files = new File(".").listFiles();
		if (files != null) {
			for (File f : files) {
				String n = f.getName();
				if (n.startsWith("project_") && n.endsWith("_default.ini") && n.length() > "project__default.ini".length())
					names.add(n.substring("project_".length(), n.length() - "_default.ini".length()));
			}
		}
		List<String> projects = new ArrayList<String>();
		if (!names.isEmpty())
			projects.add("none");
		projects.addAll(names);
		return projects.iterator();
	}

	/**
	 * Makes a project current: its file project_&lt;name&gt;_default.ini is added to the
	 * settings and the panels are built again. "none" leaves the projects.
	 */
	public void setProject(String name) {
		storeCurrentSettings();
		if (name == null || name.equalsIgnoreCase("none")) {
			iniFile.setProperty("curProject", "");
		} else {
			iniFile.setProperty("curProject", name);
			iniFile.addProjectIniFile("project_" + name + "_default.ini");
		}
		setRightsAccordingToUserType();
	}

	public boolean isGams() {
		return hasGAMS;
	}

	public void setHasGAMS(boolean hasGAMS) {
		this.hasGAMS = hasGAMS;
	}

	private void applyLF(String lnfName) {
		try {
			if (lnfName.equals("OS") || lnfName.equals("System"))
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else if (lnfName.equals("Metal"))
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			else
				UIManager.setLookAndFeel(lnfName);
		} catch (Exception e) {
			System.err.println("Look and feel " + lnfName + " not available: " + e);
		}
	}

	/**
	 * Sets the look and feel ("OS", "Metal" or a class name), stores it under LF and updates the
	 * window.
	 */
	public void setLF(String lnfName) {
		applyLF(lnfName);
		iniFile.setProperty("LF", lnfName);
		SwingUtilities.updateComponentTreeUI(parentFrame);
	}

	/**
	 * Sets the font of the whole window.
	 *
	 * @param f
	 *            the font
	 * @param store
	 *            true: kept in the ini file (keys font, fontFamily, fontStyle, fontSize)
	 */
	public void setCompFonts(Font f, boolean store) {
		if (f == null)
			return;
		compFont = f;
		parentFrame.setFont(f);
		if (gigTopMenuBar != null)
			gigTopMenuBar.setFont(f);
		componentParser.setFont(f);
		agpConsoleArea.setFont(f);
		agpBottomInfoPanel.setFont(f);
		setFont(mainPanel, f);
		if (store) {
			iniFile.setProperty("font", "true");
			iniFile.setProperty("fontFamily", f.getFamily());
			iniFile.setProperty("fontStyle", Integer.toString(f.getStyle()));
			iniFile.setProperty("fontSize", Integer.toString(f.getSize()));
		}
		if (currentTask != null && componentParser.hasTabbedPane())
			setTaskPanel(currentTask.getName(), true);
		else {
			mainPanel.revalidate();
			mainPanel.repaint();
		}
	}

	private void setFont(Component c, Font f) {
		if (c == agpConsoleArea)
			return;
		c.setFont(f);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				setFont(child, f);
	}

	public void setArgs(String[] args) {
		this.args = args;
	}

	public String[] getArgs() {
		return args;
	}

	/**
	 * Tells the user which directories of the ini file do not exist.
	 */
	public void showResultDirWarning() {
		JOptionPane.showMessageDialog(parentFrame,
				"These directories of the ini file do not exist:" + missingDirs
						+ "\nPlease set them under Settings / Edit settings.",
				"Warning", JOptionPane.WARNING_MESSAGE);
	}

	private boolean controlsEnabled = true;

	/**
	 * Disables the worksteps, tasks and run buttons (while a batch execution runs).
	 */
	public void disableControls() {
		controlsEnabled = false;
		setEnabled(workstepPanel, false);
		compileButton.setEnabled(false);
		runButton.setEnabled(false);
	}

	/**
	 * Enables the worksteps, tasks and run buttons again.
	 */
	public void enableControls() {
		controlsEnabled = true;
		setEnabled(workstepPanel, true);
		updateRunButtons(true);
	}

	private void setEnabled(Component c, boolean enabled) {
		c.setEnabled(enabled);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				setEnabled(child, enabled);
	}

	/**
	 * Open GDX files are held by the viewers, which close them themselves; nothing is open in
	 * the GUI itself.
	 */
	public void closeGdxjava() {
	}

	// ------------------------------------------------------------------------------------------
	// AgpGUIInterface
	// ------------------------------------------------------------------------------------------

	/**
	 * Builds tasks, menu bar, bottom info and panels again for the user type (and project) of
	 * the current settings, e.g. after another ini file was loaded.
	 */
	@Override
	public void setRightsAccordingToUserType() {
		taskParser = new TaskParser(iniFile);
		componentParser = new ComponentParser(iniFile);
		componentParser.setFont(compFont);
		helpMenuItemParser = new HelpMenuItemParser(iniFile);
		setHasGAMS(checkGams());
		checkDirectories();
		gigTopMenuBar = new GigTopMenuBar(this, iniFile);
		gigTopMenuBar.setFont(compFont);
		parentFrame.setJMenuBar(gigTopMenuBar);
		showTitle();
		updateBottomInfo();
		currentTask = null;
		buildWorkstepPanel();
		parentFrame.revalidate();
		parentFrame.repaint();
	}

	@Override
	public void enableAllButtons() {
		updateBottomInfo();
		enableControls();
	}

	@Override
	public String getProperty(String key) {
		return iniFile.getProperty(key);
	}

	@Override
	public void setProperty(String key, String val) {
		iniFile.setProperty(key, val);
	}

	@Override
	public void setHelpId(Component comp, String id) {
		iniFile.addHelpKey(comp, id);
	}

	/**
	 * Progress of long jobs in the bottom info panel: a String as text, an AgpMinMax starts the
	 * progress bar, an Integer moves it, a Boolean shows or hides it.
	 */
	@Override
	public void notify(final Object arg) {
		Runnable r = new Runnable() {
			public void run() {
				if (arg instanceof String) {
					agpBottomInfoPanel.getAgpProgressLabel().setText((String) arg);
				} else if (arg instanceof AgpMinMax || arg instanceof Number || arg instanceof Boolean) {
					agpBottomInfoPanel.getAgpProgressBar().show(arg);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	@Override
	public boolean hasReload() {
		return false;
	}

	@Override
	public void reload() {
	}

	/**
	 * Shows the task panel again after a panel opened in its place was closed.
	 */
	@Override
	public void reArrangeAfterClosing() {
		if (openedPanel != null) {
			mainPanel.remove(openedPanel);
			openedPanel = null;
			mainPanel.add(taskPanel, BorderLayout.CENTER);
			mainPanel.revalidate();
			mainPanel.repaint();
		}
	}

	/**
	 * Shows newPanel in place of the task panel.
	 */
	@Override
	public void reArrangeBeforeOpening(JComponent newPanel) {
		if (openedPanel != null)
			mainPanel.remove(openedPanel);
		else
			mainPanel.remove(taskPanel);
		openedPanel = newPanel;
		mainPanel.add(newPanel, BorderLayout.CENTER);
		mainPanel.revalidate();
		mainPanel.repaint();
	}

	@Override
	public void setTitle(String s) {
		parentFrame.setTitle(s);
	}

	@Override
	public String getTitle() {
		return parentFrame.getTitle();
	}

}
