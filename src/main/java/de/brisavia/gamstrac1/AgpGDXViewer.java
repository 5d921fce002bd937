package de.brisavia.gamstrac1;

import com.gams.api.gdx;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.GUIElements.AgpProgressBar;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.ggig.ParsedTask;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpDataViewHelperFunctions;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The GDX viewer: lists the symbols of one or more GDX files (GdxTableFrame on
 * GdxFile.dataModel) and shows the symbol chosen as a data cube (AgpSpread with its views:
 * tables, pivot, selections, charts, maps, export). The symbol is read from each file holding it
 * through GdxParam; with several files the files become one more dimension ("File"), so their
 * values stand side by side.
 * <p>
 * Three ways in: Utilities &gt; GDX Viewer of the GUI (a frame of its own with a file chooser),
 * GamsTrac (the viewer fills no frame; each new AgpSpread is handed to GamsTrac by the property
 * change "new agpspread"), and the results of a task (showTaskResults: the task's result files,
 * symbol and table definition, shown in place of the GUI's task panel).
 * <p>
 * The viewer stands in for the GUI towards the spread (AgpGUIInterface): its settings go to the
 * ini file, progress goes to its status line.
 */
public class AgpGDXViewer implements AgpGUIInterface {

	/** Name of the property change that hands on a new spread */
	public static final String NEW_AGPSPREAD = "new agpspread";

	private static gdx gdxJava = null;

	private JFrame frame;
	private AgpCapriIniFile agpCapriIniFile;
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/** The interface handed to the spreads: this viewer, or the GUI for task results */
	private AgpGUIInterface agpGUIInterface = this;

	private GdxFile[] gdxFiles = new GdxFile[0];
	private GdxTableFrame gdxTableFrame = null;
	private int selectedFile = 0;

	private AgpSpread agpSpread = null;
	private String curSymbol = null;
	private AgpXMLTablesDef xmlTablesDef = null;
	private String task = null;
	private boolean perSymbol = false;

	private JPanel checkBoxPanel = new JPanel();
	private JCheckBox hideEmptyRows = new JCheckBox("Hide empty rows");
	private JCheckBox hideEmptyCols = new JCheckBox("Hide empty columns");
	private JCheckBox showLabels = new JCheckBox("Show labels beside element texts");
	private JCheckBox compareFiles = new JCheckBox("Show all files side by side", true);

	/** Standalone layout */
	private JSplitPane splitPane = null;
	private JPanel leftPanel = null;
	private SpreadOwner spreadPanel = null;
	private JLabel filesLabel = new JLabel(" ");
	private JLabel statusLabel = new JLabel(" ");
	private AgpProgressBar progressBar = new AgpProgressBar();
	private boolean selecting = false;

	/**
	 * The standalone viewer (Utilities &gt; GDX Viewer): fills the frame with the file chooser, the
	 * symbol table, the options and the area of the data views.
	 * 
	 * @param frame
	 *            the frame to fill
	 * @param agpCapriIniFile
	 *            the ini file of the GUI
	 * @param withFileSelection
	 *            true: the frame offers a button to open GDX files
	 */
	public AgpGDXViewer(JFrame frame, AgpCapriIniFile agpCapriIniFile, boolean withFileSelection) {
		this.frame = frame;
		this.agpCapriIniFile = agpCapriIniFile != null ? agpCapriIniFile : new AgpCapriIniFile();
		task = "AgpGDXViewer";
		perSymbol = true;
		buildCheckBoxPanel();
		buildFrame(withFileSelection);
	}

	/**
	 * The viewer of GamsTrac: it fills no frame; GamsTrac places the symbol table
	 * (getSymbolTableScrollPane) and the options (getCheckBoxPanel) and receives each new spread
	 * as property change "new agpspread".
	 * 
	 * @param frame
	 *            the frame of GamsTrac (owner of dialogs)
	 * @param listener
	 *            receives the new spreads
	 * @param agpCapriIniFile
	 *            the ini file
	 */
	public AgpGDXViewer(JFrame frame, PropertyChangeListener listener, AgpCapriIniFile agpCapriIniFile) {
		this.frame = frame;
		this.agpCapriIniFile = agpCapriIniFile != null ? agpCapriIniFile : new AgpCapriIniFile();
		if (listener != null) {
			propertyChangeSupport.addPropertyChangeListener(listener);
		}
		buildCheckBoxPanel();
	}

	/**
	 * @return a gdx object shared by all viewers
	 */
	static gdx getGdx() {
		if (gdxJava == null) {
			gdx g = new gdx();
			String[] msg = new String[1];
			if (g.CreateD(".", msg) == 0) {
				JOptionPane.showMessageDialog(null, "The GDX library could not be loaded: " + msg[0], "GDX Viewer",
						JOptionPane.ERROR_MESSAGE);
				return g;
			}
			gdxJava = g;
		}
		return gdxJava;
	}

	private void buildCheckBoxPanel() {
		checkBoxPanel.setLayout(new GridLayout(4, 1));
		checkBoxPanel.setOpaque(false);
		JCheckBox[] boxes = { hideEmptyRows, hideEmptyCols, showLabels, compareFiles };
		String[] keys = { "hideEmptyRows", "hideEmptyCols", "showLabels", "compareFiles" };
		for (int i = 0; i < boxes.length; i++) {
			final JCheckBox box = boxes[i];
			final String key = "AgpGDXViewer." + keys[i];
			String stored = agpCapriIniFile.getProperty(key);
			if (stored != null) {
				box.setSelected(Boolean.parseBoolean(stored));
			}
			box.setOpaque(false);
			box.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					agpCapriIniFile.setProperty(key, Boolean.toString(box.isSelected()));
					if (curSymbol != null) {
						setSelectedSymbol(curSymbol, false);
					}
				}
			});
			checkBoxPanel.add(box);
		}
		hideEmptyRows.setToolTipText("Rows without values are not shown");
		hideEmptyCols.setToolTipText("Columns without values are not shown");
		showLabels.setToolTipText("Rows and columns show the element texts of the sets and beside them the labels");
		compareFiles.setToolTipText("With several GDX files, the symbol of all files is shown in one table, with the files as a dimension");
	}

	/**
	 * Lays out the standalone frame
	 */
	private void buildFrame(boolean withFileSelection) {
		Container content = frame.getContentPane();
		content.setLayout(new BorderLayout());
		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
		if (withFileSelection) {
			JButton open = new JButton("Open GDX file(s) ..");
			open.setToolTipText("Choose one or more GDX files; several files are shown side by side");
			open.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					chooseFiles();
				}
			});
			north.add(open);
		}
		north.add(filesLabel);
		content.add(north, BorderLayout.NORTH);

		leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(checkBoxPanel, BorderLayout.SOUTH);
		leftPanel.setPreferredSize(new Dimension(380, 600));
		spreadPanel = new SpreadOwner(null);
		spreadPanel.setLayout(new BorderLayout());
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, spreadPanel);
		splitPane.setOneTouchExpandable(true);
		content.add(splitPane, BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout());
		south.add(statusLabel, BorderLayout.CENTER);
		progressBar.setVisible(false);
		south.add(progressBar, BorderLayout.EAST);
		content.add(south, BorderLayout.SOUTH);

		Dimension stored = agpCapriIniFile.getDimensionProperty("AgpGDXViewer.size");
		frame.setPreferredSize(stored != null ? stored : new Dimension(1300, 800));
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				storeSettings();
				agpCapriIniFile.setDimensionProperty("AgpGDXViewer.size", AgpGDXViewer.this.frame.getSize());
			}
		});
	}

	/**
	 * Lets the user choose GDX files and opens them
	 */
	private void chooseFiles() {
		String dir = agpCapriIniFile.getProperty("AgpGDXViewer.lastGdxDir");
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new FileNameExtensionFilter("GDX files", "gdx"));
		if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File[] files = chooser.getSelectedFiles();
		if (files.length == 0) {
			return;
		}
		agpCapriIniFile.setProperty("AgpGDXViewer.lastGdxDir", files[0].getParent());
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getPath();
		}
		openFiles(names);
	}

	/**
	 * Opens GDX files and lists their symbols
	 * 
	 * @param fileNames
	 *            the files
	 * @return the number of files opened
	 */
	public int openFiles(String[] fileNames) {
		ArrayList<GdxFile> files = new ArrayList<GdxFile>();
		StringBuilder names = new StringBuilder();
		for (String fileName : fileNames) {
			if (fileName == null || !new File(fileName).isFile()) {
				continue;
			}
			GdxFile f = new GdxFile(fileName, frame, getGdx());
			if (f.getnSymbols() == 0) {
				continue;
			}
			files.add(f);
			names.append(names.length() == 0 ? "" : ", ").append(new File(fileName).getName());
		}
		storeSettings();
		new GdxTableFrame(frame, files.toArray(new GdxFile[0]), this);
		filesLabel.setText(names.toString());
		if (leftPanel != null) {
			leftPanel.removeAll();
			leftPanel.add(gdxTableFrame, BorderLayout.CENTER);
			leftPanel.add(checkBoxPanel, BorderLayout.SOUTH);
			leftPanel.revalidate();
			leftPanel.repaint();
		}
		if (spreadPanel != null) {
			spreadPanel.removeAll();
			spreadPanel.repaint();
		}
		agpSpread = null;
		curSymbol = null;
		return files.size();
	}

	/**
	 * Takes the files listed by a GdxTableFrame (null entries are skipped)
	 */
	void setGdxFiles(GdxFile[] files, GdxTableFrame tableFrame) {
		ArrayList<GdxFile> list = new ArrayList<GdxFile>();
		for (GdxFile f : files) {
			if (f != null && f.getnSymbols() > 0) {
				list.add(f);
			}
		}
		gdxFiles = list.toArray(new GdxFile[0]);
		gdxTableFrame = tableFrame;
		selectedFile = 0;
	}

	/**
	 * The file whose symbol is shown when the files are not shown side by side
	 */
	void setSelectedFile(int iFile) {
		selectedFile = Math.max(0, Math.min(iFile, gdxFiles.length - 1));
	}

	/**
	 * @param iFile
	 *            the file
	 * @return the scroll pane with the symbol table of the file, null if there is none
	 */
	public JScrollPane getSymbolTableScrollPane(int iFile) {
		if (gdxTableFrame == null) {
			return null;
		}
		return gdxTableFrame.getScrollPane(iFile);
	}

	/**
	 * @return the panel with the options of the viewer (four check boxes)
	 */
	public JPanel getCheckBoxPanel() {
		return checkBoxPanel;
	}

	/**
	 * @return the spread of the symbol shown, null if none
	 */
	public AgpSpread getAgpSpread() {
		return agpSpread;
	}

	/**
	 * Uses a table definition file for the spreads built from now on
	 * 
	 * @param xmlTablesDef
	 *            the definitions, null for none
	 */
	public void setXMLTablesDef(AgpXMLTablesDef xmlTablesDef) {
		this.xmlTablesDef = xmlTablesDef;
	}

	/**
	 * @param task
	 *            the task under whose name the views are stored in the ini file, null to keep
	 *            the one set by the caller
	 */
	public void setTask(String task) {
		this.task = task;
	}

	/**
	 * Shows a symbol: reads it from the files, builds its spread and hands it on.
	 * 
	 * @param symbol
	 *            the symbol name (any case)
	 * @param selectInTable
	 *            true: the symbol's row is also selected in the symbol table
	 * @return the explanatory text of the symbol (its name if it has none), null if no file
	 *         holds it or it has no records
	 */
	public String setSelectedSymbol(String symbol, boolean selectInTable) {
		if (symbol == null || gdxFiles.length == 0) {
			return null;
		}
		if (selectInTable && gdxTableFrame != null) {
			selecting = true;
			gdxTableFrame.selectSymbol(selectedFile, symbol);
			selecting = false;
		}
		storeSettings();
		AgpSpread old = agpSpread;
		agpSpread = buildSpread(symbol);
		if (agpSpread == null) {
			curSymbol = null;
			if (spreadPanel != null) {
				spreadPanel.removeAll();
				spreadPanel.add(new JLabel("  '" + symbol + "' has no records"), BorderLayout.NORTH);
				spreadPanel.revalidate();
				spreadPanel.repaint();
			}
			return null;
		}
		curSymbol = symbol;
		propertyChangeSupport.firePropertyChange(NEW_AGPSPREAD, old, agpSpread);
		String longName = null;
		for (GdxFile f : gdxFiles) {
			if (f.getDimsForSymbolName(symbol) >= 0) {
				longName = f.getLongNameForSymbolName(symbol);
				break;
			}
		}
		return longName == null || longName.isEmpty() ? symbol : longName;
	}

	/**
	 * @return true while the symbol table is being synchronised (no new selection then)
	 */
	boolean isSelecting() {
		return selecting;
	}

	/**
	 * Stores the views of the symbol shown into the ini file
	 */
	public void storeSettings() {
		if (agpSpread != null && agpSpread.getMyViews() != null) {
			setIniSection(curSymbol);
			agpSpread.storeSettings();
		}
	}

	/**
	 * Selects the ini section of a symbol's views: those of the task, in the standalone viewer
	 * one per symbol (symbols differ in their dimensions)
	 */
	private void setIniSection(String symbol) {
		if (task != null) {
			AgpDataViewHelperFunctions.setCurTask(perSymbol && symbol != null ? task + "." + symbol : task);
		}
		AgpDataViewHelperFunctions.setIni(agpGUIInterface);
	}

	/**
	 * Builds the spread of a symbol: GdxParam reads it from the files holding it (all files or,
	 * when they are not shown side by side, the one selected) and feeds the spread.
	 */
	private AgpSpread buildSpread(String symbol) {
		ArrayList<GdxFile> files = new ArrayList<GdxFile>();
		for (int iFile = 0; iFile < gdxFiles.length; iFile++) {
			if (!compareFiles.isSelected() && gdxFiles.length > 1 && iFile != selectedFile) {
				continue;
			}
			if (gdxFiles[iFile].getDimsForSymbolName(symbol) >= 0) {
				files.add(gdxFiles[iFile]);
			}
		}
		if (files.isEmpty()) {
			return null;
		}
		notify("Reading '" + symbol + "' ..");
		GdxParam gdxParam = new GdxParam(symbol, files.toArray(new GdxFile[0]));
		notify("");
		notify(false);
		if (gdxParam.getAgpHashTable().getSize() == 0) {
			return null;
		}
		Container owner = spreadPanel;
		if (owner == null) {
			owner = new SpreadOwner(frame != null ? frame.getContentPane() : null);
		}
		AgpSpread spread = new AgpSpread(gdxParam.getAgpHashTable(), gdxParam.getnDims(), gdxParam.getDimSize(),
				gdxParam.getCodes(), gdxParam.getCodesLen(), gdxParam.getDimNames(), owner);
		spread.setTitle(symbol);
		spread.setKeys(gdxParam.getKeys(), gdxParam.getKeysLen());
		spread.setxMinxMax(gdxParam.getxMin(), gdxParam.getxMax());
		spread.setGdxParam(gdxParam);
		spread.setAgpXMLTablesDef(xmlTablesDef);
		spread.setAgpGUIInterface(agpGUIInterface);
		spread.setFrame(frame);
		spread.setHasToolBar(true);
		// maps of the viewer's data ask for their geometry file with a file chooser
		spread.setUsePredefinedListOfCooFiles(false);
		AgpDataCube cube = spread.getAgpDataCube();
		cube.setHideEmptyRows(hideEmptyRows.isSelected());
		cube.setHideEmptyCols(hideEmptyCols.isSelected());
		cube.setCodesAndKeys(codesAndKeys());
		setIniSection(symbol);
		spread.init(true);
		applyOptions(spread);
		fitViews(spread);
		return spread;
	}

	/**
	 * @return what rows and columns show: the codes (element texts, else labels), with the
	 *         option "Show labels" also the keys (labels)
	 */
	private int codesAndKeys() {
		return showLabels.isSelected() ? AgpDataCube.CODES_AND_KEYS : AgpDataCube.CODES_ONLY;
	}

	/**
	 * Once the spread is laid out, views reaching beyond its desktop are made smaller (the size of
	 * the desktop is not known while the views are built in place of the GUI's task panel)
	 */
	private static void fitViews(final AgpSpread spread) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (spread.getMyDesktopPane() == null || spread.getMyViews() == null) {
					return;
				}
				Dimension d = spread.getMyDesktopPane().getSize();
				if (d.width < 50 || d.height < 50) {
					return;
				}
				for (AgpDataView view : spread.getMyViews()) {
					int x = Math.max(0, Math.min(view.getX(), d.width - 50));
					int y = Math.max(0, Math.min(view.getY(), d.height - 50));
					int w = Math.min(view.getWidth(), d.width - x);
					int h = Math.min(view.getHeight(), d.height - y);
					if (x != view.getX() || y != view.getY() || w != view.getWidth() || h != view.getHeight()) {
						view.setBounds(x, y, w, h);
						view.setPreferredSize(new Dimension(w, h));
						view.revalidate();
					}
				}
			}
		});
	}

	/**
	 * Gives the views restored from the ini file the options of the viewer
	 */
	private void applyOptions(AgpSpread spread) {
		if (spread.getMyViews() == null) {
			return;
		}
		int codesAndKeys = codesAndKeys();
		for (AgpDataView view : spread.getMyViews()) {
			AgpDataCube cube = view.getAgpDataCube();
			if (cube.isHideEmptyRows() != hideEmptyRows.isSelected() || cube.isHideEmptyCols() != hideEmptyCols.isSelected()
					|| cube.getCodesAndKeys() != codesAndKeys) {
				cube.setHideEmptyRows(hideEmptyRows.isSelected());
				cube.setHideEmptyCols(hideEmptyCols.isSelected());
				cube.setCodesAndKeys(codesAndKeys);
				view.afterMergeDialog();
				view.setDrawmode(view.getDrawmode());
			}
		}
	}

	/**
	 * A container whose preferred size is its size (or the size of the component it stands for),
	 * never computed from its children: a spread takes the preferred size of its owner, so the
	 * owner must not ask the spread.
	 */
	static class SpreadOwner extends JPanel {
		private static final long serialVersionUID = 1L;
		private Component target;

		SpreadOwner(Component target) {
			this.target = target;
		}

		@Override
		public Dimension getPreferredSize() {
			if (getWidth() > 50) {
				return getSize();
			}
			if (target != null && target.getWidth() > 50) {
				return target.getSize();
			}
			return new Dimension(900, 650);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Results of a task
	// ------------------------------------------------------------------------------------------

	/**
	 * @param dir
	 *            the directory
	 * @param mask
	 *            a file name with the wildcards * and ?, may start with sub directories; empty:
	 *            all GDX files
	 * @return the files of dir matching mask, sorted by name
	 */
	public static String[] findFiles(String dir, String mask) {
		if (mask == null || mask.trim().isEmpty()) {
			mask = "*.gdx";
		}
		File maskFile = new File(mask.trim());
		File base = maskFile.isAbsolute() || dir == null || dir.isEmpty() ? maskFile.getParentFile()
				: new File(dir, mask.trim()).getParentFile();
		if (base == null) {
			base = new File(dir == null || dir.isEmpty() ? "." : dir);
		}
		String regex = Pattern.quote(maskFile.getName()).replace("?", "\\E.\\Q").replace("*", "\\E.*\\Q");
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		ArrayList<String> found = new ArrayList<String>();
		File[] files = base.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && p.matcher(f.getName()).matches()) {
					found.add(f.getPath());
				}
			}
		}
		String[] result = found.toArray(new String[0]);
		Arrays.sort(result);
		return result;
	}

	/**
	 * Finds a file given in the ini file: as given, else next to the ini file, else in the model
	 * directory
	 */
	private static File findFile(String name, AgpCapriIniFile ini) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		name = ini.replaceInternalValues(name.trim());
		File f = new File(name);
		if (f.isFile()) {
			return f;
		}
		if (ini.getIniFile() != null) {
			File dir = new File(ini.getIniFile()).getAbsoluteFile().getParentFile();
			if (dir != null && new File(dir, name).isFile()) {
				return new File(dir, name);
			}
		}
		String modelDir = ini.getProperty("modelDir");
		if (modelDir != null && new File(modelDir, name).isFile()) {
			return new File(modelDir, name);
		}
		return null;
	}

	/**
	 * Shows the results of a task in place of the task panel: the GDX files of the task's result
	 * directory matching its file mask, the task's symbol (gdxSymbol), its dimensions and table
	 * definition (written to the ini file by ParsedTask.putDimsToIniFile). The views are stored
	 * under the task's name.
	 * 
	 * @param gui
	 *            the GUI (ini file, where the spread is shown)
	 * @param parentFrame
	 *            the frame of the GUI
	 * @param task
	 *            the task
	 * @return the viewer, null if there are no result files
	 */
	public static AgpGDXViewer showTaskResults(AgpGUIInterface gui, JFrame parentFrame, ParsedTask task) {
		AgpCapriIniFile ini = gui.getAgpCapriIniFile();
		task.putDimsToIniFile(ini);
		// the task's resDir lies in the ini's resDir unless it is absolute
		String resDir = ini.replaceInternalValues(task.getResDir());
		String iniResDir = ini.getProperty("resDir");
		if (iniResDir != null && !new File(resDir).isAbsolute()) {
			resDir = resDir.isEmpty() ? iniResDir : new File(iniResDir, resDir).getPath();
		}
		String mask = ini.replaceInternalValues(task.getFileMask());
		if (mask.trim().isEmpty()) {
			mask = "*.gdx";
		}
		String[] files = findFiles(resDir, mask);
		if (files.length == 0) {
			JOptionPane.showMessageDialog(parentFrame, "No result files '" + mask + "' in '" + resDir + "'",
					"Results of " + task.getName(), JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		AgpGDXViewer viewer = new AgpGDXViewer(parentFrame, (PropertyChangeListener) null, ini);
		viewer.agpGUIInterface = gui;
		viewer.setTask(task.getName());
		File tableDef = findFile(ini.getProperty("tableDefForTask"), ini);
		if (tableDef != null) {
			try {
				viewer.setXMLTablesDef(new AgpXMLTablesDef(tableDef.getPath(), ini));
			} catch (IOException e) {
				JOptionPane.showMessageDialog(parentFrame, "Table definitions '" + tableDef + "' not read: "
						+ e.getMessage());
			}
		}
		GdxFile[] gdxFiles = new GdxFile[files.length];
		for (int i = 0; i < files.length; i++) {
			gdxFiles[i] = new GdxFile(files[i], parentFrame, getGdx());
		}
		new GdxTableFrame(parentFrame, gdxFiles, viewer);
		String symbol = task.getGdxSymbol();
		if (viewer.setSelectedSymbol(symbol, false) == null) {
			JOptionPane.showMessageDialog(parentFrame, "'" + symbol + "' has no values in " + Arrays.toString(files),
					"Results of " + task.getName(), JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		return viewer;
	}

	// ------------------------------------------------------------------------------------------
	// AgpGUIInterface: the viewer towards its spreads
	// ------------------------------------------------------------------------------------------

	@Override
	public void setRightsAccordingToUserType() {
	}

	@Override
	public void enableAllButtons() {
	}

	@Override
	public String getProperty(String key) {
		return agpCapriIniFile.getProperty(key);
	}

	@Override
	public void setProperty(String key, String val) {
		agpCapriIniFile.setProperty(key, val);
	}

	@Override
	public void setHelpId(Component comp, String id) {
		agpCapriIniFile.addHelpKey(comp, id);
	}

	/**
	 * Progress: a String is shown in the status line, an AgpMinMax starts the progress bar, an
	 * Integer moves it, a Boolean shows or hides it.
	 */
	@Override
	public void notify(final Object arg) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (arg instanceof String) {
					statusLabel.setText(((String) arg).isEmpty() ? " " : (String) arg);
				} else {
					progressBar.show(arg);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	@Override
	public boolean hasReload() {
		return true;
	}

	/**
	 * Reads the files again and shows the current symbol anew: the views are stored and come back
	 * from the ini file. (AgpSpread.reload cannot serve here: it gives each view a new cube, but
	 * the view's table model and map classes keep the cube they were built with.)
	 */
	@Override
	public void reload() {
		if (gdxFiles.length == 0) {
			return;
		}
		String[] names = new String[gdxFiles.length];
		for (int i = 0; i < gdxFiles.length; i++) {
			names[i] = gdxFiles[i].getFileName();
		}
		String symbol = curSymbol;
		int file = selectedFile;
		GdxFile[] files = new GdxFile[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new GdxFile(names[i], frame, getGdx());
		}
		GdxTableFrame tableFrame = new GdxTableFrame(frame, files, this);
		if (leftPanel != null) {
			leftPanel.removeAll();
			leftPanel.add(tableFrame, BorderLayout.CENTER);
			leftPanel.add(checkBoxPanel, BorderLayout.SOUTH);
			leftPanel.revalidate();
		}
		setSelectedFile(file);
		if (symbol != null) {
			setSelectedSymbol(symbol, true);
		}
	}

	/**
	 * The spread has been closed (its Exit menu)
	 */
	@Override
	public void reArrangeAfterClosing() {
		agpSpread = null;
		curSymbol = null;
		if (spreadPanel != null) {
			spreadPanel.removeAll();
			spreadPanel.revalidate();
			spreadPanel.repaint();
		}
	}

	/**
	 * A new spread is shown in the data area of the standalone frame
	 */
	@Override
	public void reArrangeBeforeOpening(JComponent newPanel) {
		if (spreadPanel != null) {
			spreadPanel.removeAll();
			spreadPanel.add(newPanel, BorderLayout.CENTER);
			spreadPanel.revalidate();
			spreadPanel.repaint();
		}
	}

	@Override
	public void setTitle(String s) {
		if (frame != null) {
			frame.setTitle(s);
		}
	}

	@Override
	public String getTitle() {
		return frame != null ? frame.getTitle() : "";
	}

	@Override
	public AgpCapriIniFile getAgpCapriIniFile() {
		return agpCapriIniFile;
	}
}
