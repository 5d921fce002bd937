/*
 * Hosts a set of table views over one multidimensional data set. The views are shown as internal
 * frames in a desktop pane with a menu bar, or as a single embedded view when no pane is wanted.
 * The shared dimension arrays (values, sizes, codes, texts, keys) live in this panel, and views
 * get data cubes built from them, so later changes have to be pushed into each existing cube.
 * Callers set the GUI interface, keys, table definitions and values, then call init, which
 * restores the views stored in the ini file or else opens one default view. storeSettings writes
 * the views back, reload refreshes the arrays from the parameter source and rebuilds each view's
 * cube, and classification queries go to one shared classification object.
 */
package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpDesktopManager;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.GUIElements.AgpMenuBar;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpHashTable;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import weka.core.FastVector;
import weka.gui.explorer.AgpClassificationClasses;
import weka.gui.explorer.AgpMachLearn;

/**
 * Acts as the listener for every menu item it creates and dispatches on the item's accessible
 * name, which for these items is their text.
 */
public class AgpSpread extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Windows menu, rebuilt from the visible frames of the desktop pane; it exists only when init
	 * has built the menu bar.
	 */
	private JMenu myWindows;
	private AgpMenuBar myMenuBar;
	private JDesktopPane myDesktopPane;
	/**
	 * The panel's own cube, created in the constructor; the default view opened by init uses it
	 * directly, while views restored or added later get fresh cubes that copy its keys and
	 * acronyms.
	 */
	private AgpDataCube myAgpDataCube;

	/**
	 * Static, so the last applet set is shared by every panel instance and handed to each view
	 * when it is constructed.
	 */
	private static Applet myApplet;

	private JFrame myFrame = null;

	private AgpGUIInterface agpGUIInterface = null;


	/**
	 * Created by init and null before it, which getCurTable, loadOptions, loadSettings and setX
	 * check for. Only views added to a desktop pane are kept here.
	 */
	private Vector<AgpDataView> myViews;

	private Container owner;

	private String title = null;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Value range from the parameter source, set by reload or setxMinxMax and only read back
	 * through the getters here.
	 */
	private float xMin = 0;
	private float xMax = 0;

	/**
	 * Cell values; null until setX, and passed as they are to every cube built afterwards.
	 */
	private float[] x;

	private int nDim;

	private int[] dims;

	private String[][] codes;

	private int[] codesLen;

	private String[] texts;

	private AgpHashTable agpHashTable;

	/**
	 * Keys per dimension; the constructor allocates nDim empty slots, setKeys replaces the array,
	 * and reloadAgpDataCube passes the current one to rebuilt cubes.
	 */
	private String[][] Keys;

	private AgpXMLTablesDef xmlTables;

	/**
	 * Default true; only stored and returned in this class.
	 */
	private boolean usePredefinedListOfCooFiles = true;

	private Font compFont;

	public void setCompFont(Font compFont) {
		this.compFont = compFont;
		// Re-applies the look and feel over this panel's component tree; the font itself reaches
		// only views constructed after the call.
		SwingUtilities.updateComponentTreeUI(this);
	}

	/**
	 * Handed to every new view in initNewView; -1 until setRegionalLevel is called.
	 */
	private int RegionalLevel = -1;

	/**
	 * Applied to new views only when not null, so a null value never overwrites a view's own
	 * setting.
	 */
	private String cooFile = null;

	private GdxParam gdxParam;

	public void setCooFile(String s) {
		cooFile = s;
	}

	/**
	 * Stores the shared arrays and builds the panel's cube from them; owner must not be null,
	 * because getPreferredSize delegates to it.
	 */
	public AgpSpread(AgpHashTable HT, int nDim, int[] dims, String[][] codes, int[] codesLen, String[] texts, Container frame) {
		// x is not known yet, so the cube starts without values; setX supplies them later.
		// agpGUIInterface is still null here as well and is passed on later by
		// setAgpGUIInterface.
		myAgpDataCube = new AgpDataCube(x, nDim, dims, codes, codesLen, texts);
		agpHashTable = HT;
		myAgpDataCube.setAgpHashTable(HT);
		Keys = new String[nDim][];
		myAgpDataCube.setKeys(Keys);
		myAgpDataCube.setAgpGUIInterface(agpGUIInterface);
		this.nDim = nDim;
		this.dims = dims;
		this.codes = codes;
		this.codesLen = codesLen;
		this.texts = texts;
		owner = frame;
	}

	public void setGdxParam(GdxParam gdxParam) {
		this.gdxParam = gdxParam;
		// Requires a non-null parameter source. Acronyms go only into the panel's cube here; views
		// created later copy them from it.
		myAgpDataCube.setAcronyms(gdxParam.getAcronyms());
	}

	/**
	 * One classification object shared by all views; the name, class, value and class-name queries
	 * below delegate to it.
	 */
	private AgpClassificationClasses agpClassificationClasses = new AgpClassificationClasses();

	public String getClassificationName() {
		return (agpClassificationClasses.getName());
	}

	public boolean hasClassificationData() {
		// Classification data counts only while some view uses a numeric or nominal classify
		// option; otherwise the result is false without asking the classification object.
		if (someViewProvidesClassificationData()) {
			return (agpClassificationClasses.hasClassifictionData());
		} else {
			return (false);
		}
	}

	public void updateClassification(AgpMapClasses AMC) {
		agpClassificationClasses.update(AMC);
	}

	public String getClass(String code) {
		return agpClassificationClasses.getClass(code);
	}

	public Float getNumericValue(String code) {
		return agpClassificationClasses.getNumericValue(code);
	}

	public FastVector getClassNames() {
		return agpClassificationClasses.getClassNames();
	}

	/**
	 * Current views are stored first so that loadSettings can restore them once the arrays from
	 * the parameter source have replaced the shared fields. Without a parameter source nothing
	 * happens, and the values in x are not refreshed by this method.
	 */
	public void reload() {
		if (gdxParam == null) {
			return;
		}
		storeSettings();
		gdxParam.reload();
		agpHashTable = gdxParam.getAgpHashTable();
		nDim = gdxParam.getnDims();
		dims = gdxParam.getDimSize();
		codes = gdxParam.getCodes();
		codesLen = gdxParam.getCodesLen();
		texts = gdxParam.getDimNames();
		setKeys(gdxParam.getKeys(), gdxParam.getKeysLen());
		setxMinxMax(gdxParam.getxMin(), gdxParam.getxMax());
		loadSettings();
	}

	private void reloadAgpDataCube(AgpDataView ADV) {
		// The local name shadows the field, so only the given view's cube is replaced; the panel's
		// own cube stays as it was.
		AgpDataCube myAgpDataCube = new AgpDataCube(x, nDim, dims, codes, codesLen, texts);
		myAgpDataCube.setAgpGUIInterface(agpGUIInterface);
		ADV.setAgpDataCube(myAgpDataCube);
		myAgpDataCube.setAgpHashTable(agpHashTable);
		myAgpDataCube.setKeys(Keys);
		myAgpDataCube.computeViewDimLensWithoutHide();
		myAgpDataCube.buildVisibleRows(true);
		myAgpDataCube.buildVisibleCols(true);
		// The view's current table name is captured before its definition is reset, so the same
		// table can be applied again to the new cube.
		String oldTable = ADV.curTableName;
		myAgpDataCube.setAgpXMLTablesDef(xmlTables);
		ADV.setXMLTablesDefUnchecked();
		ADV.agpDataViewHelperFunctions.setXMLTable(oldTable, false); // to adjust
																		// hidden
																		// rows
																		// and
																		// cols
																		// and
																		// initialize
																		// the
																		// cuml
																		// matrix
	}

	/**
	 * Created on the first request with whatever desktop pane exists at that moment; later calls
	 * return the same instance.
	 */
	public AgpMachLearn getAgpMachLearn() {
		if (agpMachLearn == null) {
			agpMachLearn = new AgpMachLearn();
			agpMachLearn.setDesktopPane(myDesktopPane);
			agpMachLearn.setAgpSpread(this);
		}
		return agpMachLearn;
	}

	/**
	 * Builds the same state as the seven-argument constructor.
	 */
	public AgpSpread(AgpHashTable HT, int nDim, int[] dims, String[][] codes, int[] codesLen, String[] texts, Container frame, int GDX_mode) {
		myAgpDataCube = new AgpDataCube(x, nDim, dims, codes, codesLen, texts);
		myAgpDataCube.setAgpGUIInterface(agpGUIInterface);
		agpHashTable = HT;
		myAgpDataCube.setAgpHashTable(HT);
		Keys = new String[nDim][];
		myAgpDataCube.setKeys(Keys);
		this.nDim = nDim;
		this.dims = dims;
		this.codes = codes;
		this.codesLen = codesLen;
		this.texts = texts;
		owner = frame;
	}

	public void setApplet(Applet anApplet) {
		myApplet = anApplet;
	}

	public AgpDataCube getAgpDataCube() {
		return myAgpDataCube;
	}

	/**
	 * The sort flag is copied into the definition here as well as in setSortCodeLists, so either
	 * call order leaves the definition with the current flag.
	 */
	public void setAgpXMLTablesDef(AgpXMLTablesDef xmlTables) {
		myAgpDataCube.setAgpXMLTablesDef(xmlTables);
		this.xmlTables = xmlTables;
		if (xmlTables != null) {
			xmlTables.setUseSortedCodeList(useSortedCodeListsForXMLTables);
		}
	}

	/**
	 * Updates the panel's cube and the field used by reloadAgpDataCube; cubes of views that are
	 * already open are not touched here.
	 */
	public void setKeys(String[][] Keys, int[] keysLen) {
		myAgpDataCube.setKeys(Keys, keysLen);
		this.Keys = Keys;
	}

	/**
	 * Should be set before init: without it, init neither restores views from the ini file nor
	 * calls reArrangeBeforeOpening.
	 */
	public void setAgpGUIInterface(AgpGUIInterface agpGUIInterface) {
		this.agpGUIInterface = agpGUIInterface;
		myAgpDataCube.setAgpGUIInterface(agpGUIInterface);
	}

	public AgpGUIInterface getAgpGUIInterface() {
		return agpGUIInterface;
	}

	public void setFrame(JFrame myFrame) {
		this.myFrame = myFrame;
	}

	public void setRegionalLevel(int reglevel) {
		RegionalLevel = reglevel;
	}

	/**
	 * Never returns null: when no frame has been set, each call yields a new, unattached JFrame.
	 */
	public JFrame getFrame() {
		if (myFrame != null) {
			return myFrame;
		} else {
			return new JFrame();
		}
	}

	public AgpDataView getView(int aIndex) {
		return myViews.get(aIndex);
	}

	public Container getOwner() {
		return owner;
	}

	/**
	 * Starts true so that storeSettings does nothing until init has run; init clears it and
	 * finalize sets it again.
	 */
	private boolean finalized = true;


	@Override
	protected void finalize() {
		// Requires init to have run, because myViews is created there. Exit calls this method
		// directly, apart from any call by the garbage collector.
		for (AgpDataView curView : myViews) {
			curView.finalize();
		}
		myAgpDataCube.finalize();
		if (agpHashTable != null) {
			agpHashTable.finalize();
		}
		finalized = true;
	}

	public void init() {
		init(true);
	}

	/**
	 * The desktop pane is created only once and only when hasDeskpane is true, while the menu bar
	 * is built whenever a pane exists. Restoring stored views is tried first, and a single default
	 * view is opened only if that fails.
	 */
	public void init(boolean hasDeskpane) {
		finalized = false;
		setLayout(new BorderLayout());
		myViews = new Vector<AgpDataView>();
		if (agpGUIInterface != null) {
			agpGUIInterface.reArrangeBeforeOpening(this);
		}
		
		if (myDesktopPane == null && hasDeskpane) {	
			myDesktopPane = new JDesktopPane();
			
			myDesktopPane.setBackground(AgpGUIColors.creme);
			add(myDesktopPane, BorderLayout.CENTER);
		}
		
		// Menu texts double as commands, because actionPerformed compares the accessible name,
		// which for these items is their text; renaming an item changes which branch handles it.
		if (myDesktopPane != null) {
			myMenuBar = new AgpMenuBar();

			JMenu views = myMenuBar.add(new JMenu("View Handling"));

			views.setMnemonic(KeyEvent.VK_O);
			views.getAccessibleContext().setAccessibleDescription("Views");

			JMenuItem mi = views.add(new JMenuItem("New Data View"));
			mi.setMnemonic(KeyEvent.VK_V);
			mi.getAccessibleContext().setAccessibleDescription("Generate a new table");
			mi.addActionListener(this);

			mi = views.add(new JMenuItem("New Data View, using settings of last one"));
			mi.setMnemonic(KeyEvent.VK_L);
			mi.getAccessibleContext().setAccessibleDescription("Generate a new table, using the settings (comparison dimension, hide empty rows ..) from last view");
			mi.addActionListener(this);

			// close all data views at once
			mi = views.add(new JMenuItem("Close all Data View Windows"));
			mi.setMnemonic(KeyEvent.VK_C);
			mi.getAccessibleContext().setAccessibleDescription("Close all Data View Windows");
			mi.addActionListener(this);
			mi = views.add(new JMenuItem("Exit"));
			mi.setMnemonic(KeyEvent.VK_X);
			mi.getAccessibleContext().setAccessibleDescription("Exit");
			mi.addActionListener(this);
			views.addSeparator();
			mi = views.add(new JMenuItem("Cascade"));
			mi.setMnemonic(KeyEvent.VK_C);
			mi.addActionListener(this);
			mi = views.add(new JMenuItem("Tile horizontal"));
			mi.setMnemonic(KeyEvent.VK_V);
			mi.addActionListener(this);
			mi = views.add(new JMenuItem("Tile vertical"));
			mi.setMnemonic(KeyEvent.VK_T);
			mi.addActionListener(this);
			// Reload appears only when the GUI interface offers it, since its handler calls
			// agpGUIInterface.reload.
			if (agpGUIInterface != null && agpGUIInterface.hasReload()) {
				mi = views.add(new JMenuItem("Reload"));
				mi.setMnemonic(KeyEvent.VK_R);
				mi.addActionListener(this);
			}
			myWindows = new JMenu("Windows");
			myMenuBar.add(myWindows);

			JMenu optionMenu = new JMenu("Options");
			mi = optionMenu.add(new JMenuItem("Minimal toolbar on/off"));
			mi.addActionListener(this);
			mi = optionMenu.add(new JMenuItem("Second toolbar on/off"));
			mi.addActionListener(this);
			mi = optionMenu.add(new JMenuItem("Second toolbar in separate line on/off"));
			mi.addActionListener(this);
			myMenuBar.add(optionMenu);
			add(BorderLayout.NORTH, myMenuBar);
		}

		if (!loadAllViews()) {

			// The default view shares the panel's cube rather than getting a copy.
			AgpDataView newView = new AgpDataView(myAgpDataCube, myApplet, this, compFont, hasToolBar);

			if (AgpDataViewHelperFunctions.get("nviews") == null) // no views in
																	// ini file
																	// then still
																	// save
																	// default
																	// settings
			{
				AgpDataViewHelperFunctions agpDataViewHelperFunctions = new AgpDataViewHelperFunctions(newView);
				agpDataViewHelperFunctions.storeViewOptions(agpGUIInterface);
			}
			initNewView(newView, hasDeskpane);
		}

	}


	private void initNewView(AgpDataView newView) {
		initNewView(newView, true);
	}

	/**
	 * In desktop mode the view is added to the pane and to myViews, with a desktop manager created
	 * for this view. Without a pane it is embedded in the panel with all frame decorations off,
	 * and it is not listed in myViews.
	 */
	private void initNewView(AgpDataView newView, boolean hasDeskpane) {
		newView.setRegionalLevel(RegionalLevel);
		if (cooFile != null) {
			newView.setCooFile(cooFile);
		}

		if (myDesktopPane != null) {

			myDesktopPane.setDesktopManager(new AgpDesktopManager(newView));
			myDesktopPane.add(newView);
			myViews.add(newView);
		} else {

			newView.setClosable(false);
			newView.setResizable(false);
			newView.setMaximizable(false);
			newView.setIconifiable(false);
			newView.setNoUI(true);

			this.add(newView);
		}

		// storeSettings writes viewSize as "width,height", so "800,600" gives an 800 by 600 view;
		// without it the view takes the owner's preferred size.
		String s = null;
		if (agpGUIInterface != null) {
			AgpDataViewHelperFunctions.setIni(agpGUIInterface);
			s = AgpDataViewHelperFunctions.get("viewSize");

		}
		if (s != null) {
			int posComma = s.indexOf(',');
			Integer width = Integer.parseInt(s.substring(0, posComma));
			Integer height = Integer.parseInt(s.substring(posComma + 1));
			Dimension d = new Dimension(width, height);
			newView.setPreferredSize(d);
			newView.setSize(d);
		} else {
			newView.setPreferredSize(getPreferredSize());
			newView.setSize(getPreferredSize());
		}
		// A stored title such as "Prices [region,product]" becomes "Prices". firstTable changes
		// only when the ini file has this entry; otherwise it keeps the value from setFirstTable
		// or stays empty.
		if (agpGUIInterface != null && AgpDataViewHelperFunctions.get("curTable") != null) {

			firstTable = AgpDataViewHelperFunctions.get("curTable");
			if (firstTable.endsWith("]")) // omit the dimension list at the end
			{
				int index = firstTable.indexOf("[");
				if (index != -1) {
					firstTable = firstTable.substring(0, index).trim();
				}
			}

		}

		rebuildWindowsMenu();

		// Each table is first checked with true and then applied with false, but only when the
		// check succeeds.
		if (xmlTables != null) {

			if (!firstTable.isEmpty()) {
				newView.agpDataViewHelperFunctions.setXMLTable("", false, agpGUIInterface.getAgpCapriIniFile());
				if (newView.agpDataViewHelperFunctions.setXMLTable(firstTable, true)) {
					newView.agpDataViewHelperFunctions.setXMLTable(firstTable, false);
				}
			} else {
				// search for the first sensible Table
				boolean found = false;
				// With no table names nothing is set at all, not even the blank fallback.
				if (myAgpDataCube.getxmlTablesNames().size() != 0) {
					// The loop stops at the first table whose check passes.
					for (int iTable = 0; iTable < myAgpDataCube.getxmlTablesNames().size() && found == false; iTable++) {
						String firstTable = myAgpDataCube.getxmlTablesNames().get(iTable);

						if (newView.agpDataViewHelperFunctions.setXMLTable(firstTable, true)) // check
																										// aggregations
						{
							newView.agpDataViewHelperFunctions.setXMLTable(firstTable, false);
							// fire event
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									for (int iBox = 0; iBox < newView.getMyBoxes().length; iBox++) {
										if (newView.getMyBoxes()[iBox] != null) {

											if (newView.getMyBoxes()[iBox] instanceof JComboBox) {
												((JComboBox) newView.getMyBoxes()[iBox]).setSelectedItem(0); // to
																												// fire
																												// event
																												// and
																												// arrange
																												// the
																												// list
																												// of
																												// hiding
																												// elements).
											}

										}

									}
									newView.setDrawmode("Table"); // to fire event
																		// and arrange
																		// the
																		// cuml
																		// matrix

								}
							});

							found = true;
						}
					}
					if (!found) {
						// selected none of the tables, shows simple matrix
						newView.agpDataViewHelperFunctions.setXMLTable(" ", true, agpGUIInterface.getAgpCapriIniFile());
					}
				}

			}
		} else {
			// Without table definitions, the table draw mode is set only in desktop mode.
			if (hasDeskpane) {
				newView.setDrawmode("Table");
			}
		}
		// Only desktop mode grows myViews, so this runs from the second view on. The previous view
		// (second to last, since the new one is last) gives its size, and the new view is offset
		// 100 pixels on both axes, e.g. from (10,10) to (110,110).
		if (myViews.size() > 1) {

			AgpDataView last = myViews.get(myViews.size() - 2);
			Dimension d = last.getPreferredSize();

			newView.setPreferredSize(d);
			newView.setSize(d);

			Point p = last.getLocation();
			p.x += 100;
			p.y += 100;
			newView.setLocation(p);
			newView.setRequestFocusEnabled(true);
			newView.getDesktopPane().getDesktopManager().activateFrame(newView);
		}

		if (hasDeskpane) {
			newView.setFont();
		}
	}

	@Override
	public Dimension getPreferredSize() {

		// Requires owner; new views fall back to this size when no viewSize is stored.
		return owner.getPreferredSize();
	}

	public void setxMinxMax(float xMin, float xMax) {
		this.xMin = xMin;
		this.xMax = xMax;
	}

	public float getxMin() {
		return xMin;
	}

	public float getxMax() {
		return xMax;
	}

	/**
	 * Reports the first view's table, or null before init or when no views are listed.
	 */
	public String getCurTable() {
		if (myViews == null) {
			return null;
		}

		if (myViews.size() > 0) {
			return myViews.get(0).curTableName;
		}
		return null;
	}

	/**
	 * Falls back to the relative name AgpDataView.opt; default.opt is used only when the
	 * modelDir/persSettings directory exists.
	 */
	private String getDefaultOptionFileName() {
		String dir = null;
		if (getAgpGUIInterface() != null) {
			dir = getAgpGUIInterface().getProperty("modelDir");

		}

		String fileName = "AgpDataView.opt";

		if (dir != null && new File(getAgpGUIInterface().getProperty("modelDir") + "/persSettings").exists()) {
			fileName = getAgpGUIInterface().getProperty("modelDir") + "/persSettings/default.opt";
		}
		return fileName;
	}

	public void storeSettings() {
		if (finalized) {
			// no views to store
			return;
		}
		// The count goes into the defaults section. Each view stores its table options under its
		// index, plus its view options. viewSize and curTable come from the first view only, in
		// the section selected by an empty name.
		int iTable = 0;
		if (agpGUIInterface != null) {
			AgpCapriIniFile agpCapriIniFile = agpGUIInterface.getAgpCapriIniFile();
			if (agpCapriIniFile != null) {
				agpCapriIniFile.cleanUpViewsInIniFile(AgpDataViewHelperFunctions.getCurTask(), true);
			}
			AgpDataViewHelperFunctions.setIni(agpGUIInterface);
			AgpDataViewHelperFunctions.setCurTable("defaults");
			AgpDataViewHelperFunctions.set("nViews", new Integer(myViews.size()).toString());

			// An exception is printed and swallowed, so a failure partway leaves some views stored
			// and others not.
			try {

				for (AgpDataView adv : myViews) {
					adv.agpDataViewHelperFunctions.storeTableOptions(agpGUIInterface, adv.getCurXMLTable(), iTable++);
					adv.agpDataViewHelperFunctions.storeViewOptions(agpGUIInterface);
				}

				if (myViews.size() > 0) {
					AgpDataView av = myViews.elementAt(0);
					Dimension d = av.getSize();
					String s = d.width + "," + d.height;
					AgpDataViewHelperFunctions.setCurTable("");
					AgpDataViewHelperFunctions.set("viewSize", s);
					AgpDataViewHelperFunctions.set("curTable", av.getTitle());
				}
			} catch (Exception e) {

				e.printStackTrace();
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Returns false, letting init open a default view, when there is no GUI interface, no stored
	 * count, a count of zero or an exception. An index without a tableName entry is skipped, so
	 * true can come back with fewer views than the count, even none.
	 */
	private boolean loadAllViews() {
		if (agpGUIInterface == null) {
			return false;
		}
		AgpDataViewHelperFunctions.setIni(agpGUIInterface);
		AgpDataViewHelperFunctions.setCurTable("defaults");
		if (AgpDataViewHelperFunctions.get("nviews") == null) {
			return false;
		}
		int nViews = Integer.parseInt(AgpDataViewHelperFunctions.get("nviews"));
		if (nViews == 0) {
			return false;
		}
		try {
			for (int iView = 0; iView < nViews; iView++) {
				AgpDataViewHelperFunctions.setCurTable(null); // switch to view
																// section
				String curTable = AgpDataViewHelperFunctions.get("tableName" + iView);
				if (curTable != null) {

					// Each restored view gets its own cube carrying the panel cube's acronyms and
					// keys.
					AgpDataCube myAgpDataCube1 = new AgpDataCube(x, nDim, dims, codes, codesLen, texts);

					myAgpDataCube1.setAgpGUIInterface(agpGUIInterface);

					myAgpDataCube1.setAcronyms(myAgpDataCube.getAcronyms());

					if (myAgpDataCube.getKeys() != null) {
						myAgpDataCube1.setKeys(myAgpDataCube.getKeys(), myAgpDataCube.getKeysLen());

					}

					myAgpDataCube1.setAgpXMLTablesDef(xmlTables);
					myAgpDataCube1.setAgpHashTable(agpHashTable);

					// preventZeroTable is true only while the view is being constructed, so the
					// view can query isPreventZeroTable during its construction.
					preventZeroTable = true;
					AgpDataView newView = new AgpDataView(myAgpDataCube1, myApplet, this, compFont, hasToolBar);

					preventZeroTable = false;

					myDesktopPane.setDesktopManager(new AgpDesktopManager(newView));
					myDesktopPane.add(newView);
					myViews.add(newView);
					newView.agpDataViewHelperFunctions.setTable(curTable, iView); // to
																					// set
																					// the
																					// field
																					// buttons
																					// right
					String cooFile = AgpDataViewHelperFunctions.get("CooFile");
					newView.setCooFile(cooFile);
					// Updates are held while the table is switched to defaults and the XML table
					// is checked and applied; a failed check falls back to the blank table. The
					// view's own section is then selected again before updates resume.
					newView.agpDataViewHelperFunctions.setStopUpdate(true);
					newView.agpDataViewHelperFunctions.setTable("defaults", 0);

					if (newView.agpDataViewHelperFunctions.setXMLTable(curTable, true, agpGUIInterface.getAgpCapriIniFile())) // check
																																// aggregations
					{
						newView.agpDataViewHelperFunctions.setXMLTable(curTable, false, agpGUIInterface.getAgpCapriIniFile());
					} else {
						newView.agpDataViewHelperFunctions.setXMLTable(" ", true);
					}
					newView.agpDataViewHelperFunctions.setTable(curTable, iView);
					newView.agpDataViewHelperFunctions.setStopUpdate(false);
					// View options are loaded only when the table options were found.
					boolean load = newView.agpDataViewHelperFunctions.loadTableOptions(agpGUIInterface, curTable, iView);
					if (load) {
						newView.agpDataViewHelperFunctions.loadViewOptions(agpGUIInterface);
					}
				}
			}
			rebuildWindowsMenu(); // to show myWindows menu
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			return false;
		}
		return true;

	}

	/**
	 * Only the first view takes options from the option file, and nothing happens if the file is
	 * missing. The file is opened twice because table options and view options each read from a
	 * fresh reader, and each reader is closed even when reading fails.
	 */
	public void loadOptions() {
		if (myViews == null) {
			return;
		}

		if (myViews.size() > 0) {
			// load first view option
			AgpDataView ADV = myViews.get(0);
			try {
				String fileName = getDefaultOptionFileName();
				if (new File(fileName).exists()) {
					BufferedReader br = new BufferedReader(new FileReader(fileName));

					try {
						ADV.agpDataViewHelperFunctions.loadTableOptions(br);
					} finally {
						br.close();
					}

					br = new BufferedReader(new FileReader(fileName));
					try {
						ADV.agpDataViewHelperFunctions.loadViewOptions(br);
					} finally {
						br.close();
					}
					ADV.setFont();
					ADV.setTableFont();
					ADV.repaint();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				System.err.println(exc);
			}

		}
	}

	private void loadSettings() {
		if (myViews == null) {
			return;
		}

		// Every view gets a new cube from the refreshed arrays before the option file is applied
		// again to the first view.
		for (AgpDataView ADV : myViews) {
			reloadAgpDataCube(ADV);
		}
		loadOptions();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The source is cast to JComponent to read its accessible name; agpIniFile is null when
		// there is no GUI interface.
		String command = ((JComponent) e.getSource()).getAccessibleContext().getAccessibleName();
		AgpCapriIniFile agpIniFile = agpGUIInterface != null ? agpGUIInterface.getAgpCapriIniFile() : null;

		// Both New Data View items share this prefix; only the second contains "last".
		if (command.startsWith("New Data View")) {
			AgpDataView lastView = null;
			// The last view's options are saved under the lastDefaults section and loaded into the
			// new view after initNewView, which then shifts it a further 20 pixels, e.g. from
			// (110,110) to (130,130).
			if (command.contains("last")) {
				int index = myViews.size() - 1;
				if (index > -1) {
					lastView = myViews.get(index);
					AgpDataViewHelperFunctions.setCurTable("lastDefaults");
					lastView.agpDataViewHelperFunctions.storeViewOptions(agpGUIInterface);
				}

			}

			// The new view gets its own cube with the panel cube's keys and acronyms, like views
			// restored from the ini file.
			AgpDataCube myAgpDataCube1 = new AgpDataCube(x, nDim, dims, codes, codesLen, texts);
			myAgpDataCube1.setAgpGUIInterface(agpGUIInterface);
			myAgpDataCube1.setAgpXMLTablesDef(xmlTables);
			if (myAgpDataCube.getKeys() != null) {
				myAgpDataCube1.setKeys(myAgpDataCube.getKeys(), myAgpDataCube.getKeysLen());
			}

			myAgpDataCube1.setAgpHashTable(agpHashTable);
			myAgpDataCube1.setAgpGUIInterface(agpGUIInterface);
			myAgpDataCube1.setAcronyms(myAgpDataCube.getAcronyms());

			AgpDataView newView = new AgpDataView(myAgpDataCube1, myApplet, this, compFont, hasToolBar);

			initNewView(newView);

			if (lastView != null) {
				AgpDataViewHelperFunctions.setCurTable("lastDefaults");
				newView.agpDataViewHelperFunctions.loadViewOptions(agpGUIInterface);
				int x = newView.getLocation().x + 20;
				int y = newView.getLocation().y + 20;
				newView.setLocation(x, y);
			}

		} else if (command.equals("Exit")) {

			// Settings must be stored before finalize marks the panel finalized, because
			// storeSettings does nothing afterwards; viewSize and curTable are then written again
			// into the section selected by null.
			storeSettings();

			if (agpGUIInterface != null) {
				if (myViews.size() > 0) {
					AgpDataView av = myViews.elementAt(0);
					Dimension d = av.getSize();
					String s = d.width + "," + d.height;
					AgpDataViewHelperFunctions.setCurTable(null);
					AgpDataViewHelperFunctions.set("viewSize", s);
					AgpDataViewHelperFunctions.set("curTable", av.getTitle());
				}
				agpGUIInterface.enableAllButtons();
				agpGUIInterface.setRightsAccordingToUserType();
			}

			owner.repaint();

			finalize();
			System.gc();

			// The panel is removed from its owner only after its views and cube have been
			// released.
			owner.remove(this);
			if (agpGUIInterface != null) {
				agpGUIInterface.reArrangeAfterClosing();
			}
		} else if (command.equals("Close all Data View Windows")) {

			if (myViews != null) {
				// Views are released with remove(view, false) so the list is not changed while it
				// is iterated, and it is then cleared in one step.
				for (AgpDataView curView : myViews) {
					remove(curView, false);
				}
				myViews.clear();
			}

			myDesktopPane.removeAll();
			rebuildWindowsMenu();
			myDesktopPane.updateUI();
			owner.repaint();
		} else if (command.contains("[")) {
			setViewonTop(command);

		} else if (command.startsWith("Reload")) {
			agpGUIInterface.reload();
		} else if (command.startsWith("Cascade")) {
			// Each visible frame is placed 10 pixels right and 30 down from the previous one, e.g.
			// the third at (30,70); a vetoed selection is printed and the loop goes on.
			int x = 10;
			int y = 10;
			for (JInternalFrame frame : myDesktopPane.getAllFrames()) {
				if (frame.isVisible()) {
					frame.setLocation(x, y);
					frame.getDesktopPane().getDesktopManager().activateFrame(frame);
					try {
						frame.setSelected(true);
					} catch (Exception ee) {
						ee.printStackTrace();
						System.out.println(ee.getMessage());
					}
					x += 10;
					y += 30;
				}
			}
		} else if (command.startsWith("Tile horizontal")) {
			tileHorizontal(getMyDesktopPane());
		} else if (command.startsWith("Tile vertical")) {
			tileVertical(getMyDesktopPane());
		} else if (command.startsWith("Minimal toolbar on/off")) {
			// A missing property counts as OFF, so the first toggle writes ON; every view is then
			// notified through afterMergeDialog.
			String setting = "OFF";
			if (agpIniFile.getProperty("minimaltoolbar") != null) {
				setting = agpIniFile.getProperty("minimaltoolbar");
			}
			setting = setting.equals("OFF") ? "ON" : "OFF";
			agpIniFile.setProperty("minimaltoolbar", setting);
			for (AgpDataView view : myViews) {
				view.afterMergeDialog();
			}

		} else if (command.startsWith("Second toolbar on/off")) {
			String setting = "OFF";
			if (agpIniFile.getProperty("secondtoolbar") != null) {
				setting = agpIniFile.getProperty("secondtoolbar");
			}
			setting = setting.equals("OFF") ? "ON" : "OFF";
			agpIniFile.setProperty("secondtoolbar", setting);
			for (AgpDataView view : myViews) {
				view.afterMergeDialog();
			}

		} else if (command.startsWith("Second toolbar in separate line on/off")) {
			String setting = "OFF";
			if (agpIniFile.getProperty("secondtoolBarSeparate") != null) {
				setting = agpIniFile.getProperty("secondtoolBarSeparate");
			}
			setting = setting.equals("OFF") ? "ON" : "OFF";
			agpIniFile.setProperty("secondtoolBarSeparate", setting);
			// Turning the separate line on also turns the second toolbar on; turning it off leaves
			// the second toolbar as it is.
			if (setting.equals("ON")) {
				agpIniFile.setProperty("secondtoolbar", setting);
			}
			for (AgpDataView view : myViews) {
				view.afterMergeDialog();
			}

		}

	}

	/**
	 * Lays the frames out, then fixes their new sizes as preferred sizes.
	 */
	private void tileVertical(JDesktopPane desktopPane) {
		JInternalFrame frames[] = desktopPane.getAllFrames();
		if (frames.length == 0)
			return;
		Rectangle dBounds = desktopPane.getBounds();
		tileVertical(frames, dBounds);
		setPreferredSizeOfFrames(frames);

	}

	private void tileHorizontal(JDesktopPane desktopPane) {
		JInternalFrame frames[] = desktopPane.getAllFrames();
		if (frames.length == 0)
			return;
		Rectangle dBounds = desktopPane.getBounds();
		tileHorizontal(frames, dBounds);
		setPreferredSizeOfFrames(frames);

	}

	/**
	 * Visible frames fill a grid of floor(sqrt(n)) columns and ceil(n/cols) rows; invisible frames
	 * are skipped and keep their bounds.
	 */
	private void tileHorizontal(JInternalFrame[] frames, Rectangle dBounds) {
		int nFrames = 0;
		// count visible frames only..
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].isVisible())
				nFrames++;
		}
		if (nFrames == 0)
			return;

		int cols = (int) Math.sqrt((double) nFrames);
		int rows = (int) Math.ceil(((double) nFrames) / ((double) cols));

		// lastRow is how many frames the bottom row holds. For 5 frames cols is 2, rows 3 and
		// lastRow 1, so the first visible frame fills the bottom row at full width and height H/3,
		// and the other four fill two rows of two, each W/2 by H/3. For 4 frames lastRow equals
		// cols, giving a plain 2 by 2 grid.
		int lastRow = nFrames - cols * (rows - 1);

		int width;
		int height;
		int curFrame = 0;

		if (lastRow == 0) {
			rows--;
			height = dBounds.height / rows;
		} else {
			height = dBounds.height / rows;
			// the last row is also occupied
			if (lastRow < cols) {
				rows--;
				width = dBounds.width / lastRow;
				for (int i = 0; i < lastRow; i++) {
					while (!frames[curFrame].isVisible()) {
						curFrame++;
					}
					frames[curFrame++].setBounds(i * width, rows * height, width, height);
				}
			}

		}

		width = dBounds.width / cols;

		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < cols; i++) {
				while (!frames[curFrame].isVisible()) {
					curFrame++;
				}
				frames[curFrame++].setBounds(i * width, j * height, width, height);
			}
		}
	}

	/**
	 * Same grid with rows and columns swapped. For 5 frames each column is W/3 wide; the first
	 * visible frame fills the rightmost column at full height, then the other four fill two
	 * columns of two, each H/2 high.
	 */
	private void tileVertical(JInternalFrame[] frames, Rectangle dBounds) {
		int nFrames = 0;
		// count visible frames only..
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].isVisible())
				nFrames++;
		}
		if (nFrames == 0)
			return;

		int cols = (int) Math.sqrt((double) nFrames);
		int rows = (int) Math.ceil(((double) nFrames) / ((double) cols));

		int lastRow = nFrames - cols * (rows - 1);

		int width;
		int height;
		int curFrame = 0;

		if (lastRow == 0) {
			rows--;
			width = dBounds.width / rows;
		} else {
			width = dBounds.width / rows;
			// the last row is also occupied
			if (lastRow < cols) {
				rows--;
				height = dBounds.height / lastRow;
				for (int i = 0; i < lastRow; i++) {
					while (!frames[curFrame].isVisible()) {
						curFrame++;
					}
					frames[curFrame++].setBounds(rows * width, i * height, width, height);
				}
			}
		}

		height = dBounds.height / cols;

		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < cols; i++) {
				while (!frames[curFrame].isVisible()) {
					curFrame++;
				}
				frames[curFrame++].setBounds(j * width, i * height, width, height);
			}
		}

	}

	/**
	 * Copies each frame's current size into its preferred size, invisible frames included.
	 */
	private void setPreferredSizeOfFrames(JInternalFrame[] frames) {
		for (int i = 0; i < frames.length; i++)
			frames[i].setPreferredSize(frames[i].getSize());
	}


	/**
	 * With remove false the list is left alone, as needed while it is being iterated. The view is
	 * released, the Windows menu rebuilt and the remaining views renumbered from 0, e.g. after the
	 * second of three views is removed, the third becomes position 1.
	 */
	public void remove(AgpDataView view, boolean remove) {
		if (remove) {
			myViews.remove(view);
		}
		view.finalize();
		rebuildWindowsMenu();
		int iView = 0;
		for (AgpDataView curView : myViews) {
			// set new viewNr
			curView.setViewPos(iView++);
		}

	}

	public void remove(AgpDataView view) {
		remove(view, true);

	}

	/**
	 * Table tried first for a new view; initNewView overwrites it from the ini file's curTable
	 * entry when one exists.
	 */
	String firstTable = "";
	/**
	 * Copied into the table definition whenever one is set.
	 */
	private boolean useSortedCodeListsForXMLTables;
	private AgpMachLearn agpMachLearn;

	public void setFirstTable(String s) {
		// null is ignored, so the previous table name stays.
		if (s == null) {
			return;
		}
		this.firstTable = s;
	}

	/**
	 * Titles are matched exactly, so every frame with that title is raised; a view's histogram
	 * window follows only when it is visible.
	 */
	private void setViewonTop(String viewName) {
		JInternalFrame frames[] = myDesktopPane.getAllFrames();

		for (JInternalFrame frame : frames) {

			if (frame.getTitle().equals(viewName)) {
				frame.toFront();
				if (frame instanceof AgpDataView) {
					if ((((AgpDataView) frame).getAgpHistogramWindow().isVisible())) {
						((AgpDataView) frame).getAgpHistogramWindow().toFront();
					}
				}
			}
		}

	}

	/**
	 * Does nothing without a desktop pane. It lists only visible frames, and choosing an item
	 * reaches actionPerformed with the frame title as the command.
	 */
	public void rebuildWindowsMenu() {
		if (myDesktopPane == null) {
			return;
		}
		myWindows.removeAll();

		for (JInternalFrame frame : myDesktopPane.getAllFrames()) {
			if (frame.isVisible()) {
				JMenuItem mi = new JMenuItem(frame.getTitle());
				mi.addActionListener(this);
				myWindows.add(mi);
			}
		}
	}

	public void notify(Object arg) {
		if (agpGUIInterface != null) {
			agpGUIInterface.notify(arg);
		}
	}


	public JDesktopPane getMyDesktopPane() {
		return myDesktopPane;
	}

	/**
	 * A single view with a Numeric, NumericWithTransformation or Nominal option is enough; other
	 * options, including none, do not count.
	 */
	private boolean someViewProvidesClassificationData() {
		AgpClassificationClasses.classifyOptions classifyOption;

		for (AgpDataView curView : myViews) {
			classifyOption = curView.getClassifyOption();

			if ((classifyOption == AgpClassificationClasses.classifyOptions.Numeric) || (classifyOption == AgpClassificationClasses.classifyOptions.NumericWithTransformation)
					|| (classifyOption == AgpClassificationClasses.classifyOptions.Nominal)) {
				return (true);
			}
		}

		return (false);
	}

	/**
	 * Only views marked as classification target reload their data, whereas the next method
	 * recalculates clusters in every view.
	 */
	public void askForUpdateOfClassificationData() {
		for (AgpDataView curView : myViews) {
			if (curView.isClassificationTarget()) {
				curView.updateData();
			}
		}
	}

	public void alertViewsAboutClasificationChange() {
		for (AgpDataView curView : myViews) {
			curView.calculateCluster();
		}
	}

	public Vector<AgpDataView> getMyViews() {
		return myViews;
	}

	public void setSortCodeLists(boolean useSortedCodeListsForXMLTables) {
		this.useSortedCodeListsForXMLTables = useSortedCodeListsForXMLTables;
		if (xmlTables != null) {
			xmlTables.setUseSortedCodeList(useSortedCodeListsForXMLTables);

		}
	}

	public boolean isUsePredefinedListOfCooFiles() {
		return usePredefinedListOfCooFiles;
	}

	public void setUsePredefinedListOfCooFiles(boolean usePredefinedListOfCooFiles) {
		this.usePredefinedListOfCooFiles = usePredefinedListOfCooFiles;
	}

	/**
	 * Views sharing the panel's cube are skipped, since that cube was updated above. A null array
	 * does not make cubes read-only, because setEditable is only called with true.
	 */
	public void setX(float[] x2) {
		x = x2;
		myAgpDataCube.setX(x2);
		if (x2 != null) {
			myAgpDataCube.setEditable(true);

		}
		// Views built later take x from the field; views already open get it here.
		if (myViews != null) {
			for (AgpDataView view : myViews) {
				if (view.getAgpDataCube() != myAgpDataCube) {
					view.getAgpDataCube().setX(x2);
					if (x2 != null) {
						view.getAgpDataCube().setEditable(true);
					}
				}
			}
		}
	}

	/**
	 * Read when each view is constructed, so it has to be set before init or before a view is
	 * added.
	 */
	private boolean hasToolBar = true;

	public void setHasToolBar(boolean b) {
		hasToolBar = b;

	}

	/**
	 * Default true; only stored by the setter below.
	 */
	boolean zeroAsEmptyCells = true;

	public void setZeroAsEmptyCells(boolean b) {
		zeroAsEmptyCells = b;
	}

	private boolean preventZeroTable = false;

	public boolean isPreventZeroTable() {
		return preventZeroTable;
	}

	/**
	 * Drops the parameter source and the panel's cube; views keep the cubes they were given.
	 */
	public void dispose() {
		gdxParam = null;
		myAgpDataCube = null;

	}

}
