/*
 * Drives a dockable Swing viewer that ties together a GAMS model's CONVERT equations, the variable
 * levels before and after a shock, the Jacobian, GDX result files and a reference file's include
 * tree. initialize performs a load: it parses the inputs into shared name lists and position maps,
 * then buildInternalFrames creates the dockables this load needs, or reuses those of an earlier
 * load, and lays them all out again. Selections flow from the selection boxes and text panes
 * through processSelection and mouseClicked into the equation and variable JLists, and
 * updateEquView renders the chosen equations as HTML through parseEquation. Caret-offset maps
 * built during rendering turn later clicks back into symbol names, and the processEquUpdates and
 * processVarUpdates flags are lowered while lists are selected in code.
 */
package de.brisavia.gamstrac1;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.mode.ExtendedMode;

import com.gams.api.gdx;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpProgressBar;
import de.brisavia.builddoc.Builddoc;
import de.brisavia.builddoc.GamsObject;
import de.brisavia.builddoc.GamsSourceFile;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.scen.AgpCodeSnippetTreeCellRenderer;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpDataViewHelperFunctions;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpHashTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Listens for mouse clicks on the text panes, for combo-box actions and for the 'new agpspread'
 * property event. In the shown code the panel itself is never added to the frame; the dock content
 * area is added instead.
 */
public class GamsTrac extends JPanel implements MouseListener, ActionListener, PropertyChangeListener
{

	private static final long serialVersionUID = -6797128129568281903L;
	/**
	 * Names of the equations rendered by parseEquation since the last initialize, which replaces
	 * the vector.
	 */
	private Vector<String> parsedEquations;
	/**
	 * Upper-cased name stems (the text before '(') of the CONVERT equations and variables, e.g.
	 * 'SUPPLY' for 'supply(r1)'.
	 */
	HashSet<String> equationNamesDef = new HashSet<String>();
	HashSet<String> variableNamesDef = new HashSet<String>();
	/**
	 * Parallel lists filled by updateVarAndEquBodies: dimNames at each index labels the choices in
	 * dimSets at the same index. The order is 'Variables', then 'Equations', then one entry per
	 * index position named '1', '2' and so on.
	 */
	Vector<Vector<String>> dimSets = new Vector<Vector<String>>();
	Vector<String> dimNames = new Vector<String>();
	/**
	 * Symbol objects from the reference file, keyed by lower-case symbol name and read by
	 * setSelectedGdxSymbol.
	 */
	private HashMap <String, GamsObject> builddocIds;
	

	/**
	 * Static, so one GDX API object serves every instance; it is created lazily in setUpGdxio and
	 * passed to each GdxFile.
	 */
	private static gdx gdxJava;

	
	/**
	 * Upper bound on GDX files held at once; iniGdxFile sizes its array with it and initialize
	 * removes the ini keys Convert.gdxfile0 to Convert.gdxfile4.
	 */
	static final int maxGdxFiles = 5;
	GdxFile [] gdxFiles = new GdxFile[maxGdxFiles];
	
	/**
	 * Caret offset in the equation pane mapped to the long variable name drawn at that offset;
	 * parseEquation fills it, updateEquView clears it and mouseClicked reads it.
	 */
	private HashMap<Integer, String> caretToVarNamesHashMap = new HashMap<Integer, String>();
	/**
	 * Caret offset in the equation pane mapped to the equation name whose header covers that
	 * offset.
	 */
	private HashMap<Integer, String> caretToEquHashMap = new HashMap<Integer, String>();
	/**
	 * Caret offset in the variable pane mapped to a variable name; mouseClicked reads it when that
	 * pane is clicked.
	 */
	HashMap<Integer, String> caretToEquNamesHashMap = new HashMap<Integer, String>();

	/**
	 * CONVERT short variable name (a token starting with 'x' in an equation body) mapped to its
	 * index in variableNames.
	 */
	private HashMap<String, Integer> shortVarPosHashMap;
	/**
	 * Long variable name mapped to its index in variableNames, i.e. its position in the CONVERT
	 * order.
	 */
	HashMap<String, Integer> longVarPosHashMap;
	/**
	 * Upper-cased long variable name mapped to its row in varNameList, the sorted order shown by
	 * varNameJList; turns names back into list indices.
	 */
	private HashMap<String, Integer> sortedVarPosHashMap;
	/**
	 * Upper-cased equation name mapped to its row in equNameList, the sorted order shown by
	 * equNameJList.
	 */
	private HashMap<String, Integer> sortedEquPosHashMap;
	/**
	 * Long variable name mapped to the equations whose bodies reference it. parseAllEquations adds
	 * one entry per occurrence, so an equation can appear more than once.
	 */
	private HashMap<String, Vector<String>> varsToEqu;
	
	private GamsFileParser gamsFileParser = new GamsFileParser();
	
	/**
	 * The frame and its dockables. The constructor creates the file selection, selection and
	 * options dockables; the others stay null until buildInternalFrames first needs them.
	 */
	JFrame frame;
	DefaultSingleCDockable gamsDockable;
	JPanel treeFrame;
	VarDockable varDockable;
	OptionsDockable optDockable;
	JPanel gdxSymbolTableFrame;
	FileSelDockable fileSelDockable;
	DefaultSingleCDockable equDockable;
	SelectionDockable selDockable;
	DefaultSingleCDockable gdxDockable;
	RefDockable refDockable;
	DefaultSingleCDockable treeDockable;
	DefaultSingleCDockable gdxSymbolTableDockable;
	

	/**
	 * Docking controller: every dockable is registered with it, and its content area fills the
	 * frame's content panel.
	 */
	CControl control;
	/**
	 * Root of the include tree, set by loadRefFile or, without a reference file, created by
	 * buildInternalFrames as a single node.
	 */
	private DefaultMutableTreeNode top;
	private JTree tree;
	AgpGDXViewer agpGDXViewer;
	/**
	 * False skips the ini updates, the GDX symbol files and the GDX dockables.
	 */
	boolean useGDX = true;
	
	/**
	 * Viewer without an ini file and with GDX support turned off.
	 */
	public GamsTrac(JFrame frame)
	{

		this.constructor(frame, null, false);

	}

	/**
	 * Registers the user-guide section as context help on the root pane and turns GDX support on.
	 */
	public GamsTrac(JFrame frame, AgpCapriIniFile agpCapriIniFile, AgpGUIInterface agpGUIInterface)
	{
		HelpSystem.registerHelp(frame.getRootPane(), "jars//GGIG_user_guide.pdf#Utilities: Equation and variable viewer");
		this.constructor(frame, agpCapriIniFile, true);

	}
	
	public GamsTrac(JFrame frame, AgpCapriIniFile agpCapriIniFile, boolean useGDX)
	{

		this.constructor(frame, agpCapriIniFile, useGDX);

	}
	
	
	/**
	 * Status line and progress bar at the bottom of the window; both parsers write their progress
	 * messages into the label.
	 */
	private  AgpJLabel progressLabel = new AgpJLabel(" ", AgpGUIColors.veryDarkBlue);
	private  AgpProgressBar progressBar = new AgpProgressBar();
	/**
	 * Static, so each constructed viewer overwrites it and every instance reads the most recent
	 * one; it supplies 'modeldir' and stores the chosen file names.
	 */
	static AgpCapriIniFile agpCapriIniFile;

	/**
	 * Setup shared by all constructors. The docking control must exist before any dockable is
	 * added, and the parsers receive the progress label before any load. The frame takes 90% of
	 * the screen in each direction, e.g. 1728 x 972 on a 1920 x 1080 screen.
	 */
	private void constructor(JFrame frame, AgpCapriIniFile agpCapriIniFile, boolean useGDX)
	{
		this.useGDX = useGDX;
		this.frame = frame;
		

		control = new CControl(frame);
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		frame.add(contentPanel);
		contentPanel.add(control.getContentArea());

		GamsTrac.agpCapriIniFile = agpCapriIniFile;
		agpGDXViewer = new AgpGDXViewer(frame, this, agpCapriIniFile);
		Menubar menubar = new Menubar(this);
		frame.setJMenuBar(menubar);

		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screen = tk.getScreenSize();
		int fw = (int) (screen.getWidth() * 0.9);
		int fh = (int) (screen.getHeight() * 0.9);
		frame.setPreferredSize(new Dimension(fw, fh));
		frame.setSize(fw, fh);
		if (fileSelDockable == null) {

			fileSelDockable = new FileSelDockable(frame, this);
			control.addDockable(fileSelDockable);
			// The file selection dockable and the selection dockable share one rectangle, the left
			// 75% of the width and the top 25% of the height, stacked as tabs 0 and 1.
			fileSelDockable.setLocation(CLocation.base().normalRectangle(0,0,0.75,0.25).stack(0));
			fileSelDockable.setVisible(true);
		}


		progressLabel.setBorder(new BevelBorder(BevelBorder.LOWERED, AgpGUIColors.lightBlue, Color.gray));

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridLayout (1, 2));
		bottomPanel.add(progressLabel);
		bottomPanel.add(progressBar);

		contentPanel.add(bottomPanel, "South");

		convertParser.setProgressLabel(progressLabel);
		gamsFileParser.setProgressLabel(progressLabel);

		if (selDockable == null) {

			selDockable = new SelectionDockable(this);
			control.addDockable(selDockable);
			selDockable.setLocation(CLocation.base().normalRectangle(0,0,0.75,0.25).stack(1));
			selDockable.setVisible(true);
		}
		
		if (optDockable == null) {
			optDockable = new OptionsDockable(this);
			control.addDockable(optDockable);
			// Options take the remaining right quarter of the top band.
			optDockable.setLocation(CLocation.base().
					normalRectangle(0.75,0.0,0.25,0.25));
			optDockable.setVisible(true);
		}
		
		frame.pack();
		this.setFont();
	}

	/**
	 * Sorted names behind the variable and equation JLists; JList selection indices and the sorted
	 * position maps refer to rows of these lists.
	 */
	List<String> varNameList = new ArrayList<String>();
	List<String> equNameList = new ArrayList<String>();
	/**
	 * Long equation name mapped to its body (with the long name written in), and to its CONVERT
	 * position.
	 */
	private HashMap<String, String> equations;
	private HashMap<String, Integer> equationsIndex;
	JList<String> equNameJList;
	JList<String> varNameJList;
	/**
	 * HTML pane with the rendered equations, and the scroll pane around it.
	 */
	private JEditorPane equTextArea;
	private JScrollPane equTextAreaScrollPane;
	JTabbedPane tabbedGamsFilePane;
	/**
	 * Rendering switches read by parseEquation: with indents, the left margin grows with bracket
	 * depth; with the small font, terms that do not contain curSelectedVar are shrunk to 80%.
	 */
	boolean useEquationIndents = false;
	boolean useSmallFont = false;
	/**
	 * updateEquView renders at most maxEquationsOutputted of the selected equations.
	 */
	int maxEquationsOutputted = 10;
	int maxVariablesOutputted = 100;
	/**
	 * While false, updateEquView and setSelectedGdxSymbol return at once; it is set false around
	 * equation selections made in code.
	 */
	private boolean processEquUpdates = true;
	boolean processVarUpdates = true;
	/**
	 * Long name of the variable clicked last. parseEquation draws it in bold and treats the terms
	 * that contain it as found; each click or combo action clears it first.
	 */
	String curSelectedVar = null;
	/**
	 * Rows in varNameJList of the variables met while rendering; updateEquView selects exactly
	 * these rows.
	 */
	private Vector<Integer> selectedVarIndices;
	/**
	 * Running character count of the rendered equation text, used as the keys of the caret maps;
	 * each paragraph break counts as one character.
	 */
	private int caretPos;
	
	/**
	 * Creates each group of dockables on first use and reuses it on later loads. The GDX views
	 * need GDX use and a first GDX file, the file tree, GAMS tabs and reference pane need a valid
	 * GAMS file, and the equation and variable panes need a CONVERT file. Groups without input are
	 * hidden, and then every existing dockable is placed again, so each call lays out the whole
	 * window.
	 */
	private void buildInternalFrames(String convertFile, String gamsFile, String refFile)
	{
		// the GDX dockables are only built once a GDX file has been loaded

		if (useGDX) {
			if (gdxDockable == null) {
				if (gdxFiles[0] != null) {	

					gdxDockable = new
						DefaultSingleCDockable("Symbol from GDX");
					gdxDockable.setTitleText("Symbol from GDX");
					control.addDockable(gdxDockable);

					new GdxTableFrame (frame, gdxFiles, this.agpGDXViewer);
					// The dockable shows the symbol table of GDX file 0.
					JScrollPane JSP = agpGDXViewer.getSymbolTableScrollPane (0);
					gdxSymbolTableDockable = new
							DefaultSingleCDockable("GDX Symbols", "GDX Symbols", JSP);
					control.addDockable(gdxSymbolTableDockable);

				}
			}
			else {
				// A later load shows the symbols of its own files (iniGdxFile finalized the old ones).
				new GdxTableFrame (frame, gdxFiles, this.agpGDXViewer);
				// The content is emptied before anything is added, so a load without a first GDX
				// file leaves the dockable blank.
				gdxSymbolTableDockable.getContentPane().removeAll();
				if (gdxFiles[0] != null) {
					gdxSymbolTableDockable.add(agpGDXViewer.getSymbolTableScrollPane (0));
				}
			}
		}
		else {
			if (gdxDockable != null) {
				gdxDockable.setVisible(false);
			}
			if (gdxSymbolTableDockable != null) {
				gdxSymbolTableDockable.setVisible(false);
			}
		}
		
		String fileName = null;
		if (gamsFile != null) {
			// fileIsValid strips surrounding quotes and also tries the name below 'modeldir'; null
			// means neither path is an existing file.
			fileName = this.fileIsValid(gamsFile);
		}
		boolean hasGams = false;
		if (fileName != null) {
			hasGams = true;
		}
		if (hasGams) {
			// With a reference file, loadRefFile has already set top to the include tree;
			// otherwise the tree is a single node for the GAMS file.
			if (refFile == null) {
				top = new DefaultMutableTreeNode(gamsFile);

			}
			if (treeDockable == null) {

				tree = new JTree(top);
				// Registering the tree with ToolTipManager is what lets the cell renderer's tool
				// tips appear.
				ToolTipManager.sharedInstance().registerComponent(tree);

				AgpCodeSnippetTreeCellRenderer renderer = new AgpCodeSnippetTreeCellRenderer();
				tree.setCellRenderer(renderer);

				MouseListener ml = new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e)
					{
						int selRow = tree.getRowForLocation(e.getX(),
							e.getY());
						TreePath selPath = tree.getPathForLocation(
							e.getX(), e.getY());
						// -1 means the press was not on a row, in which case selPath is null.
						if (selRow != -1) {
							// loadTreeNode looks the node up in lower case in fileToNode.
							loadTreeNode(selPath.getLastPathComponent().toString(), e.getClickCount());
						}
					}
				};
				tree.addMouseListener(ml);
				JScrollPane sp = new JScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				treeDockable = new
						DefaultSingleCDockable("File tree",
						"File tree", sp);
				control.addDockable(treeDockable);
				tabbedGamsFilePane = new JTabbedPane();
				gamsDockable = new
						DefaultSingleCDockable("Gams",
						"Gams", tabbedGamsFilePane);
				control.addDockable(gamsDockable);

				refDockable = new RefDockable(this);
				control.addDockable(refDockable);



			}
			else {
				// A later load shows its own include tree.
				tree.setModel(new DefaultTreeModel(top));
			}
		}
		else {
			if (gamsDockable != null) {
				gamsDockable.setVisible(false);
			}

			if (treeFrame != null) {
				treeDockable.setVisible(false);
			}

			if (refDockable != null) {
				refDockable.setVisible(false);
			}

		}

		if (convertFile != null){
			if (varDockable == null) {

				// HTML pane, so the spans and paragraphs from parseEquation render. It is
				// read-only, and this class listens to its clicks for caret-based lookups.
				equTextArea = new JEditorPane("text/html", "");
				equTextArea.addMouseListener(this);
				equTextArea.setEditable(false);

				equTextAreaScrollPane = new JScrollPane(equTextArea,
						ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
						ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				equDockable = new
						DefaultSingleCDockable("Equations", "Equations", equTextAreaScrollPane);
				control.addDockable(equDockable);

				varDockable = new VarDockable(this);
				control.addDockable(varDockable);

			}
		}
		else {
			if (varDockable != null) {
				varDockable.setVisible(false);
			}
			if (equDockable != null) {
				equDockable.setVisible(false);
			}

		}

		// Every location below is a fraction of the dock area and is applied again on each load.
		optDockable.setLocation(CLocation.base().
				normalNorth(.25).south(.5).east(0.25));
		optDockable.setVisible(true);

		if (gamsDockable != null) {
			gamsDockable.setLocation(CLocation.base().
					normalSouth(.6).north(.6).east(0.6).west(.6));
			gamsDockable.setVisible(true);
		}
		if (selDockable != null) {
			selDockable.setLocation(CLocation.base().
					normalNorth(.25).south(.5).west(0.75));
			selDockable.setVisible(true);
		}

		if (treeDockable != null) {
			treeDockable.setLocation(CLocation.base().
					normalSouth(.6).north(.6).west(0.2).east(0.2));
			treeDockable.setVisible(true);
		}

		if (refDockable != null) {
			refDockable.setLocation(CLocation.base().
					normalSouth(.6).north(.6).east(0.2));
			refDockable.setVisible(true);
		}

		// The equation and variable panes are shown again only when this load has a CONVERT file;
		// otherwise they stay hidden from the branch above.
		if (equDockable != null && convertFile != null) {
			equDockable.setLocation(CLocation.base().
					normalSouth(.15).south(.15).west(0.5));
			equDockable.setVisible(true);
		}
		if (varDockable != null && convertFile != null) {
			varDockable.setLocation(CLocation.base().
					normalSouth(.15).south(.15).east(0.5));
			varDockable.setVisible(true);
		}

		if (gdxDockable != null) {

			gdxDockable.setLocation(CLocation.base().
					normalNorth(.3).north(.3).west(0.6));
			gdxDockable.setVisible(true);
		}
		if (gdxSymbolTableDockable != null) {
			gdxSymbolTableDockable.setLocation(CLocation.base().
					normalNorth(.3).north(.3).east(0.4));

			gdxSymbolTableDockable.setVisible(true);
		}

	}
	/**
	 * Sets f on comp and then recurses into each child, so a call on the frame reaches every
	 * nested component.
	 */
	void setCompFont(Container comp, Font f)
	{
		comp.setFont(f);
		for (int iComp = 0; iComp < comp.getComponentCount(); iComp += 1) {
			if (comp instanceof Container) {
				setCompFont((Container) comp.getComponent(iComp), f);
			}
			else {
				comp.setFont(f);
			}
		}
	}
	float fontSize = 16;

	/**
	 * Applies fontSize to the frame tree and to the HTML panes. Those panes need
	 * HONOR_DISPLAY_PROPERTIES to use the component font for text without explicit font styling.
	 * The variable pane is touched only when equTextArea exists, because buildInternalFrames
	 * creates the two together.
	 */
	void setFont()
	{
		Font f = getFont();
		f = f.deriveFont(fontSize);
		this.setCompFont(frame, f);
		this.setCompFont(frame.getContentPane(), f);

		if (equTextArea != null) {
			equTextArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
			f = equTextArea.getFont();
			f = f.deriveFont(fontSize);
			equTextArea.setFont(f);

			JEditorPane varTextArea = varDockable.getVarTextArea();
			varTextArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
			f = varTextArea.getFont();
			f = f.deriveFont(fontSize);
			varTextArea.setFont(f);
		}

		if (refDockable != null) {
			JEditorPane idTextArea = refDockable.getIdTextArea();
			idTextArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES,Boolean.TRUE);
			f = idTextArea.getFont();
			f = f.deriveFont(fontSize);
			idTextArea.setFont(f);

		}
			
		// Each GAMS tab gets the font derived last above: from the reference pane if there is one,
		// otherwise from the equation pane or the panel.
		if (tabbedGamsFilePane != null) {
			for (int iTab = 0; iTab < tabbedGamsFilePane.getTabCount(); iTab += 1) {
				JScrollPane jc = (JScrollPane) tabbedGamsFilePane.getComponentAt(iTab);
				if (jc != null) {
					Component child = jc.getViewport().getView();
					if (child != null) {
						child.setFont(f);
					}
				}
			}

		}
	}
	
	/*
	 * collect the references to variables from all equations and create lists of equations in which a variable occurs
	 */
	private void parseAllEquations()
	{

		// Only the text after the '..' separator is scanned, so the indices in the equation's own
		// name are skipped. For example, 'supply(r1).. x12 + 2*x7 =E= 0' adds supply(r1) to the
		// lists of the variables behind x12 and x7.
		varsToEqu = new HashMap<String, Vector<String>>();
	
		for (String equationName : equationNames) {
			String curEqu = equations.get(equationName);
					
			int posDoublePoint = curEqu.indexOf("..");
			StringTokenizer st = new StringTokenizer(curEqu.substring(posDoublePoint + 2), " -+*/(),", true);
			while (st.hasMoreTokens()) {
				String tok = st.nextToken().trim();
				if (tok.startsWith("x")) {
					Integer iVar = shortVarPosHashMap.get(tok);
					if (iVar != null) {
						String variableName = variableNames.get(iVar);
						
						Vector<String> myEquations = varsToEqu.get(variableName);
						if (myEquations == null) {
							myEquations = new Vector<String>();
							varsToEqu.put(variableName, myEquations);
						}
						myEquations.add(equationName);
					}
				}
			}
		}

		
	}

	/**
	 * Opens the GAMS file behind a tree node or an include click. Labels starting with 'IF EXIST'
	 * or 'GDX' are include actions rather than files and are ignored, as are names missing from
	 * fileToNode. A file that already has a fileToSymbolHash entry has been parsed before, so its
	 * tab is selected; otherwise GamsFileParser adds a tab and the last tab is selected.
	 */
	private void loadTreeNode(String node, int nClicks)
	{
		if (node.startsWith("IF EXIST") || node.startsWith("GDX")) {
			return;
		}
		
		if (fileToNode.get(node.toLowerCase()) == null) {return;}
		
		
		if (fileToSymbolHash.get(node) != null) {
			for (int i=0; i < this.tabbedGamsFilePane.getTabCount(); i++){
				if (this.tabbedGamsFilePane.getTitleAt(i).equals(node)){
					this.tabbedGamsFilePane.setSelectedIndex(i);
				}
			}
			return;
		}
		
		try
		{
			
			gamsFileParser.parseFile(this, node, fileToNode.get(node.toLowerCase()));
			tabbedGamsFilePane.setSelectedIndex(tabbedGamsFilePane.getTabCount() - 1);
			
		} catch (Exception e)
		{

			// Parse failures are only printed, and the tab selection stays unchanged.
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Upper-cased names of GDX symbols with at least one dimension, taken from all loaded GDX
	 * files; iniGdxFile rebuilds the set.
	 */
	HashSet<String> gdxSymbols = new HashSet<String>();


	/**
	 * Number of GDX files actually opened; they occupy gdxFiles from index 0 with no gaps.
	 */
	private int nGdxFiles;
	/**
	 * True when the last initialize received a reference file; this enables the Builddoc lookups
	 * in setSelectedGdxSymbol.
	 */
	boolean hasRefFile;

	
	/**
	 * Creates the shared GDX API object on the first call of any instance, passing the current
	 * directory; later calls reuse it.
	 */
	private void setUpGdxio()
	{
		if (gdxJava == null) {	
			
				gdxJava = new gdx();
				String msg[] = new String[1];
				gdxJava.CreateD(".", msg);
		}
	}
	
	/**
	 * Releases the previous GdxFile objects before replacing the array, then opens each existing
	 * file in order and packs them from index 0. For example, the names a.gdx, missing.gdx and
	 * c.gdx give gdxFiles[0] = a.gdx and gdxFiles[1] = c.gdx. Null names and paths that are not
	 * existing files are skipped.
	 */
	private void iniGdxFile(String[] gdxFileNames)
	{

		setUpGdxio();
		for (GdxFile gdxFile : gdxFiles) {
			if (gdxFile != null) {
				gdxFile.finalize();
			}
		}
		gdxFiles = new GdxFile[maxGdxFiles];


		gdxSymbols = new HashSet<String>();
		nGdxFiles = 0;
		for (String gdxFileName : gdxFileNames) {
			if (gdxFileName == null) {continue;}
			File test = new File(gdxFileName);  
			if (test.exists() && test.isFile()) {

				gdxFiles[nGdxFiles] = new GdxFile(gdxFileName, frame, gdxJava);
				if (gdxFiles[nGdxFiles] != null) {
					for (String s : gdxFiles[nGdxFiles].getSymbolNames()) {
						// Scalars, which have zero dimensions, are left out of gdxSymbols.
						if (gdxFiles[nGdxFiles].getDimsForSymbolName(s) > 0) {
							gdxSymbols.add(s.toUpperCase());
						}
					}


					nGdxFiles += 1;

				}
			}
		}
	}


	/*
	 * Parse equation and add html formatter
	 */
	private String parseEquation(String equName, String curEqu, int curEquIndex)
	{
		// Returns the HTML for one equation. As a side effect it extends caretPos, both caret maps
		// and selectedVarIndices, so calls must run in display order after updateEquView has reset
		// them. A null body returns null with the maps untouched. The header is the text before
		// '..', followed by the long name from GDX file 0 in quotes when there is one.
		progressLabel.setText("Parse equation " + equName);
		if (curEqu == null) {
			return null;
		}
		String curEquGamsName = equName;
		String equLongName = null;
		int posBracket = equName.indexOf("("); 
		if (posBracket != -1) {
			curEquGamsName = curEquGamsName.substring(0, posBracket);
		}

		// The search for '..' starts at the offset of ')' in equName, so dots inside an index list
		// are not taken as the separator; without a bracket, the first '..' is used.
		posBracket = equName.indexOf(")");
		int posDoublePoint;
		if (posBracket != -1)
			posDoublePoint = curEqu.indexOf("..", posBracket);
		else
			posDoublePoint = curEqu.indexOf("..");

		if (useGDX) {
			if (gdxFiles[0] != null) {
				equLongName = gdxFiles[0].getLongNameForSymbolName(curEquGamsName);
			}
		}
		String equFullName = curEqu.substring(0, posDoublePoint);
		if (equLongName != null) {
			equFullName += " \"" + equLongName + " \"";
		}
					
		StringBuilder newEquation = new StringBuilder("<span style=font-family:Monospace><span color=red>" + equFullName + "</span> ..<p style=margin-left:15px;>");

		// Header offsets cover the name, ' ..' and the paragraph break, e.g. 10 + 3 + 1 = 14
		// offsets for a ten-character header, all mapped to the name without indices.
		for (int i=0; i < equFullName.length() + 3 + 1; i++) {
			caretToEquHashMap.put(caretPos++, curEquGamsName);
		}
		// defVar marks a variable matched by a naming rule, and normVar the variable whose
		// contribution scales the others; scale stays 0 when no normVar is found.
		int defVar = -1;
		int normVar = -1;
		double contrToChange;
		double scale=0;
		double bestScale = 1e3;

		double before;
		double after;
		double jac;
		
		double largestContrToChange = Double.NEGATIVE_INFINITY;

		
		int iEqu = equationsIndex.get(equName);

		Vector<Integer> varIndices = new Vector<Integer>();
		Hashtable <Integer, Double> contrsToChange = new Hashtable <Integer, Double>();
					
		// Only when a Jacobian is loaded: a first pass over the body computes each variable's
		// contribution jac * (after - before) and picks normVar.
		if (jacobianAfterHT != null) {
			StringTokenizer st = new StringTokenizer(curEqu.substring(posDoublePoint + 2), " -+*/(),;", true);
			while (st.hasMoreTokens()) {
				String tok = st.nextToken().trim();
				if (tok.startsWith("x")) {
					Integer iVar = shortVarPosHashMap.get(tok);
					if (iVar != null) {
						tok = variableNames.get(iVar);
						varIndices.add(iVar);
						
						before = varLevlsBeforeHT.get(iVar);
						after = varLevlsAfterHT.get(iVar);
						
						jac = calcJacobian(iEqu, iVar);
						
						contrToChange = jac * (after - before);
						contrsToChange.put(iVar, contrToChange);
						
						// curScale is the distance of the coefficient's magnitude from 1, e.g. jac
						// -1.02 gives 0.02. A variable is considered when curScale is within 1.5
						// times the last recorded value, or when the header contains the
						// variable's name.
						double curScale = Math.abs(Math.abs(jac) - 1.0);

						String tok1 = variableNames.get(iVar);
						
						if (curScale <= bestScale * 1.5 || equFullName.contains(variableNames.get(iVar))) {
							String[] stok = tok1.split("\\(");
							String[] sEqu = equFullName.split("\\(");
							
							// Naming rules win and also set defVar: 'e_price' with variable
							// 'price(...)', or 'priceeq' with 'price(...)', compared in lower
							// case. Otherwise the closest coefficient so far is taken, but only
							// while no naming rule has matched.
							if (sEqu[0].toLowerCase().startsWith("e_") && sEqu[0].toLowerCase().substring(2).equals(stok[0].toLowerCase())) {
								normVar = iVar;
								defVar = normVar;
							}
							else if (sEqu[0].toLowerCase().endsWith("eq") && sEqu[0].toLowerCase().substring(0, sEqu[0].length()-2).equals(stok[0].toLowerCase())) {
								normVar = iVar;
								defVar = normVar;
							}
							else if (curScale < bestScale && defVar == -1) {
								normVar = iVar;
							}
							// Every considered variable overwrites bestScale, even one up to 1.5
							// times worse, so each comparison is against the last considered
							// variable.
							bestScale = curScale;
							
						}
						if (Math.abs(contrToChange) > largestContrToChange) {
							largestContrToChange = Math.abs(contrToChange);
						}
					}
				}
			}
			// When the last recorded distance exceeds 0.1, the first variable whose stem occurs in
			// the equation stem replaces normVar.
			if (bestScale > 0.1) {
				for (Integer iVar:varIndices) {
					String tok1 = variableNames.get(iVar);
					String[] stok = tok1.split("\\(");
					String[] sEqu = equFullName.split("\\(");
					if (sEqu[0].toLowerCase().contains(stok[0].toLowerCase())) {
						normVar = iVar;
						break;
					}
				}
			}
			
			if (normVar != -1) {
				contrToChange = contrsToChange.get(normVar);
				before = varLevlsBeforeHT.get(normVar);
				after = varLevlsAfterHT.get(normVar);
				
				// scale is normVar's contribution with the sign of its change flipped. For
				// example, jac 2 and change +0.5 give contribution 1 and scale -1.
				scale = -Math.signum(after - before) * contrToChange;
			}
		}

		HashSet <Integer>  processedVars = new HashSet<Integer>(varIndices.size());
	
					
		StringTokenizer st = new StringTokenizer(curEqu.substring(posDoublePoint + 2), " -+*/(),;", true);
		StringBuilder curEquPart = new StringBuilder();
		String lastTok = "";
		int nBracket = 0;

		HashMap <Integer, String> caretPosHT = new HashMap<Integer, String>();
		// found tells whether the current term contains curSelectedVar; with no selection, every
		// term counts as found.
		boolean found = (curSelectedVar == null);
		lastTok = "";
		nBracket = 0;
		String sign = "";

		while (st.hasMoreTokens())
		{
			String tok = st.nextToken().trim();
			// A '+' or '-' starts a new term unless it follows an exponent mark or an opening
			// bracket; in '1.5e-3' the '-' stays with the number. The finished term is flushed
			// into the output together with its caret map.
			if ((tok.equals("-") || tok.equals("+")) && !lastTok.endsWith("E") && !lastTok.equals("(")) 
			{
				sign = "";
				int indent = 15;
				if (useEquationIndents) {
					indent = (nBracket + 1) * 15;
				}
				curEquPart.append("<p style=margin-left:" + indent + "px;>");
				caretPos += 1;
				if (!found && useSmallFont) {
					newEquation.append("<span style=font-family:monospace;font-size:80%>");
				}
				newEquation.append(curEquPart);
				caretToVarNamesHashMap.putAll(caretPosHT);
				if (!found && useSmallFont) {
					newEquation.append("</span>");
				}
				found = (curSelectedVar == null);
				curEquPart = new StringBuilder();
				caretPosHT = new HashMap<Integer, String>();
			}
			if (tok.startsWith("x")) {
				Integer iVar = shortVarPosHashMap.get(tok);
				if (iVar != null)
				{
					tok = variableNames.get(iVar);
					// The variable's row in the sorted list is recorded once per occurrence, so
					// updateEquView can select it.
					selectedVarIndices.add(sortedVarPosHashMap.get(tok.toUpperCase()));
					boolean isSelected = tok.equals(curSelectedVar);
					if (curSelectedVar != null && !found) {
						found = isSelected;
					}
					if (isSelected) {
						curEquPart.append("<span style=font-family:monospace;font-weight:bold;color:blue>");
					}
					else {
						if (useSmallFont) {
							curEquPart.append("<span style=font-family:monospace;color:blue;font-size:80%>");
						}
						else {
							curEquPart.append("<span style=font-family:monospace;color:blue;>");
						}
					}
					// Offsets caretPos+1 to caretPos+length map to the variable, e.g. caretPos 40
					// and 'p(r1)' give offsets 41 to 45.
					for (Integer pos=caretPos + 1; pos < caretPos + tok.length() + 1; pos+=1) {
						caretPosHT.put(pos, tok);
					}
					caretPos += tok.length();
					tok += "</span>"; 
					// Only the first occurrence of each variable in the equation gets the braces
					// with change, contribution and percent.
					if (jacobianAfterHT != null) {
						
						if (!processedVars.contains(iVar)) {
							processedVars.add(iVar);
							
							before = varLevlsBeforeHT.get(iVar);
							after = varLevlsAfterHT.get(iVar);

							String content = toSignificantFiguresString (after - before, sigDigits);
							tok += "<span style=font-family:monospace;font-weight:bold;color:green>{" + content ;
							caretPos += content.length() + 1;
							if (after - before != 0) {
								contrToChange = contrsToChange.get(iVar);
								// The contribution is printed unless it is more than 10^sigDigits
								// times smaller than the largest one; e.g. largest 50 and
								// sigDigits 4 hide contributions below 0.005. normVar always shows
								// its contribution.
								if (Math.abs(contrToChange) * Math.pow(10.0, sigDigits) > largestContrToChange || normVar == iVar) {
									content = toSignificantFiguresString (contrToChange, sigDigits);
									tok += "," + content;
									caretPos += content.length() + 1;
									if (normVar != -1 && scale != 0) {
										if (normVar != iVar) {
											
											// Share relative to scale, e.g. contribution 0.3 with
											// scale -1.5 prints -20.0%.
											content = toSignificantFiguresString (contrToChange / scale * 100, sigDigits) + "%";
											tok += "," + content;
											caretPos += content.length() + 1;
										}
										else {
											// For normVar itself, the relative change of its level
											// is shown in cyan, e.g. a level going from 100 to 105
											// prints 5.0%.
											content = toSignificantFiguresString ((after - before)/before * 100, sigDigits);
											tok += ",<span style=font-family:monospace;font-weight:bold;color:cyan>" + content + "%</span>";
											caretPos += content.length() + 2;
										}
									}
								}
							}
							else {
								// An unchanged normVar is marked with ' *'.
								if (normVar == iVar) {
									tok += "<span style=font-family:monospace;font-weight:bold;color:cyan> *"+ "</span>";
									caretPos += 2;
								}
								
							}
							tok += "}</span>";
							caretPos ++;
						}
					
					}
				
				}

			}
			else if ( (tok.equals("-") || tok.equals("+")) && lastTok.endsWith("E")) {
				// A sign right after an exponent mark belongs to the number and is remembered in
				// sign until the next term starts.
				sign = tok;
				caretPos += 1;
			}
			
			else {	
				// Numeric literals are rounded to sigDigits. A trailing 'e' is cut off before
				// rounding and 'E' is put back afterwards, so '1.23456e' becomes '1.235E'. While
				// sign is set, numbers keep their written form.
				if (!tok.isEmpty() && tok.substring(0, 1).matches("[0-9]")) {
					try {
						boolean hasExp = tok.endsWith("e") || tok.endsWith("E");
						if (hasExp) {
							tok = tok.substring(0, tok.length() - 1);
						}
						if (sign.isEmpty()) {
							double d = Double.parseDouble(tok);
							tok = this.toSignificantFiguresString (d, sigDigits);
						}
						if (hasExp) {
							tok += "E";
						}
					} catch (NumberFormatException e) {  
						
						System.out.println(e);  
					} 
				}
				// Counted after formatting, because the shortened text is what the pane shows.
				caretPos += tok.length();
				
			}
			// nBracket tracks the bracket depth that sets the indents.
			if (tok.equals(")")) {
				curEquPart.append(tok);
				nBracket--;
				if (useEquationIndents) {
					curEquPart.append("<p style=margin-left:" + (nBracket + 1) * 15  + ";>");
					caretPos += 1;
				}
			}
			else if (tok.equals("(")) { 
				curEquPart.append(tok);
				nBracket++;
				if (useEquationIndents) {
					String s = "<p style=margin-left:" + (nBracket + 1) * 15 + "px;>";
					curEquPart.append(s);
					caretPos += 1;
				}
			}
			else
			{
				curEquPart.append(tok);
			}
			lastTok = tok.toUpperCase();

		}
		
		// The last term has no following sign to flush it, so it is flushed here.
		if (!found && useSmallFont) {
			newEquation.append("<span style=font-size:80%>");
		}

		newEquation.append(curEquPart);
		caretToVarNamesHashMap.putAll(caretPosHT);
		if (!found && useSmallFont) {
			newEquation.append("</span>");
		}

		newEquation.append("</span><p><br>");
		caretPos+=1;
		String s = newEquation.toString();
		parsedEquations.add(equName);
		return s;
	}

	/**
	 * Reads one Jacobian entry by a flattened index, variable-major with firstDimJacobian as the
	 * stride: iVar 3, iEqu 7 and a first dimension of 100 give key 307. The product is computed in
	 * long because firstDimJacobian is long.
	 */
	private double calcJacobian(int iEqu, int iVar)
	{
		long index = iVar * firstDimJacobian + iEqu;
		
		return jacobianAfterHT.get(index);
	}

	/**
	 * Significant digits for every number printed in the equations.
	 */
	protected int sigDigits = 4;
	private  AgpDataView adv;
	


	public String toSignificantFiguresString (double  input, int significantFigures)
	{
		// round via BigDecimal and a %G format, then normalise through Float
		try {		
			// The ENGLISH locale keeps '.' as the decimal mark that Float.parseFloat expects. For
			// example, 1234.5678 with 4 digits gives '1235' and then '1235.0', and 0.00001234
			// gives '1.234E-5'. NaN or infinite input makes BigDecimal throw, which returns an
			// empty string.
			BigDecimal bd = new BigDecimal(input);
			Formatter df = new Formatter (Locale.ENGLISH);
			df.format("%." + significantFigures + "G", new Object[] { bd });
			String s = df.toString();
			df.close();
			 Float test = Float.parseFloat(s);
			 return test.toString();
		} catch (Exception e) {
			return "";
		}
	}
	
	/*
	Update the HTML text box that holds the bodies of the selected equations.
	It calls parseEquation for each selected equation up to maxEquationsOutputted.
	 */
	void updateEquView(boolean updateVarDockable)
	{
		if (equTextArea == null) {
			return;
		}
		if (!processEquUpdates) return;
		frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// Offsets restart at 0 and the caret maps are cleared, because the pane's text is replaced
		// as a whole.
		caretPos = 0;
		caretToVarNamesHashMap.clear();
		caretToEquHashMap.clear();

		selectedVarIndices = new Vector<Integer>();

		equTextArea.setText("");

		StringBuilder s = new StringBuilder(64000);
		s.append("<html><head><style type='text/css'>p { padding: 0px; margin:0px}</style></head><body>");

		int nEquation = 0;

		// nEquation counts every selected index, so the limit note below appears whenever at least
		// maxEquationsOutputted equations are selected, e.g. 10 out of 10.
		for (Integer index:equNameJList.getSelectedIndices()) {
			if (nEquation++ < maxEquationsOutputted) {
				String curEquName = equNameList.get(index);
				String curEquBody = equations.get(curEquName);

				s.append(parseEquation(curEquName, curEquBody, index));
			}
		}
		if (nEquation >= maxEquationsOutputted) {
			s.append("<p>Maximum number of equations (" + maxEquationsOutputted + ") reached.</p>");
		}
		s.append("</body></html>");
		
		// The variables met while rendering become the variable list selection, made with
		// processVarUpdates lowered.
		int[] ii = new int[selectedVarIndices.size()];
		int ipos = 0;
		for (Integer i:selectedVarIndices) {
			ii[ipos++] = i; 
		}
		processVarUpdates = false;
		varNameJList.setSelectedIndices(ii);
		if (ii.length > 0) {
			varNameJList.ensureIndexIsVisible(ii[0]);
		}
		else {
			varNameJList.ensureIndexIsVisible(0);
		}
		processVarUpdates = true;
		// The text is set in a later event-queue task. While it is replaced, the pane is hidden
		// and the vertical scroll bar is forced on, and the previous policy is restored
		// afterwards.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
			
				equTextArea.setVisible(false);
				int oldScrollPanePolicy = equTextAreaScrollPane.getVerticalScrollBarPolicy();
				equTextAreaScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		 		equTextArea.setText(s.toString());
		 		equTextArea.setCaretPosition(0);
		 		equTextAreaScrollPane.setVerticalScrollBarPolicy(oldScrollPanePolicy);
				equTextArea.setVisible(true);
				
			}
		});

		
		
		equTextArea.setCaretPosition(0);
		if (updateVarDockable) {
			varDockable.updateVarView(false);
		}
		
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

	}

	/*
	 * Main entry point.
	 * Read GAMS convert file, read GDX files and fill HTML box with equation text
	 */
	public void initialize(String convertFile, String GDXBefore, String GDXAfter, String dictFile, String [] gdxFileNames, String gamsFile, String refFile)
	{
		
		
		// Every list, map and tree entry that a previous load filled is cleared first.
		frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		dimSets.clear();
		// A later load replaces what an earlier one showed.
		dimNames.clear();
		equNameList.clear();
		varNameList.clear();
		fileToNode.clear();
		fileToSymbolHash.clear();
		// A fresh ConvertParser replaces the old one and needs the progress label again.
		convertParser = new ConvertParser();
		convertParser.setProgressLabel(progressLabel);
		try
		{

			// Chosen files go into the ini file only with GDX use on, and only those that are
			// existing readable files.
			if (useGDX) {
				if (convertFile != null) {
					File fTest = new File (convertFile);
					if (fTest.exists() && fTest.canRead() && fTest.isFile()) {
						agpCapriIniFile.setProperty("Convert.convertfile", convertFile);
					}
				}
				if (GDXBefore != null) {

					File fTest = new File (GDXBefore);
					if (fTest.exists() && fTest.canRead() &&  fTest.isFile()) {
						agpCapriIniFile.setProperty("Convert.outputBefore", GDXBefore);
					}
				}
				if (GDXAfter != null) {

					File fTest = new File (GDXAfter);
					if (fTest.exists() && fTest.canRead() &&  fTest.isFile()) {
						agpCapriIniFile.setProperty("Convert.outputAfter", GDXAfter);
					}
				}
				if (dictFile != null) {
					File fTest = new File (dictFile);
					if (fTest.exists() && fTest.canRead() &&  fTest.isFile()) {
						agpCapriIniFile.setProperty("Convert.dictfile", dictFile);
					}
				}

				// All gdxfile keys are removed first, so names from an earlier load do not remain;
				// each readable file is then stored under its own array position, which keeps any
				// gaps.
				for (int iFile = 0; iFile < maxGdxFiles; iFile++) {
					agpCapriIniFile.remove("Convert.gdxfile" + iFile);
				}
				for (int iFile = 0; iFile < gdxFileNames.length; iFile++) {
					{
						if (gdxFileNames[iFile] != null) {
							File fTest = new File (gdxFileNames[iFile]);
							if (fTest.exists() && fTest.canRead() &&  fTest.isFile()) {
								agpCapriIniFile.setProperty("Convert.gdxfile" + iFile, gdxFileNames[iFile]);
							}
						}
					}
				}
				if (gamsFile != null) {
					File fTest = new File (gamsFile);
					if (fTest.exists() && fTest.canRead() &&  fTest.isFile()) {
						agpCapriIniFile.setProperty("Convert.gamsfile", gamsFile);
					}
				}
			}
			fileSelDockable.setFileNames();
			// The equations need both the CONVERT file and its dictionary: without one, neither is read.
			if (convertFile != null && dictFile != null) {
				// The equations need both the CONVERT file and its dictionary; without either one,
				// convertFile is set to null, which hides the equation panes later.
				convertParser.parseGAMS(convertFile);
				convertParser.parseDict (dictFile);
			}
			else {
				convertFile = null;
			}
			
			parsedEquations = new Vector<String>();
			equationNames = new Vector <String>();
			
			// These fields share the parser's vectors, so names added below from GDX file 0 also
			// go into convertParser.variableNames.
			this.variableNames = convertParser.variableNames;
			this.variableShortNames = convertParser.variableShortNames;

			if(GDXBefore != null || GDXAfter != null) {
				loadGDXfromConvert(GDXBefore, GDXAfter);
			}

			// Short names map to their CONVERT position, e.g. variableShortNames [x1, x2] gives x1
			// -> 0 and x2 -> 1, matching the positions in variableNames.
			shortVarPosHashMap = new HashMap<String, Integer>(variableShortNames.size());

			int pos=0;
			for (String s:variableShortNames) {
				shortVarPosHashMap.put(s, pos++);
			}

			longVarPosHashMap = new HashMap<String, Integer>(variableNames.size());

			pos=0;
			for (String s:variableNames) {
				longVarPosHashMap.put(s, pos++);
					int index = s.indexOf("(");
				if (index != -1) {
					s = s.substring(0, index);
				}
				variableNamesDef.add(s.toUpperCase());
			}

			// equationNames was just set to an empty vector, so loadEquations fills it from the
			// parser.
			loadEquations();
			
			if (useGDX) {
				iniGdxFile(gdxFileNames);
				// Without CONVERT variables, names come from GDX file 0 by symbol type and are
				// sorted into the lists. Equations found there reach only equNameList, because
				// equationNames is nulled below when no CONVERT file was read.
				if (variableNames.size() == 0 && gdxFiles[0] != null) {
					for (String s:gdxFiles[0].getSymbolNames()) {
						String type = gdxFiles[0].getTypeForSymbolName(s);
						if (type.equals("variable")) {
							variableNames.add(s);
						}
						else if (type.equals("equation")) {
							equationNames.add(s);
						}
					}
					TreeSet<String> sortedVariableNames = new TreeSet<String>(variableNames);
					varNameList.addAll(sortedVariableNames);
					TreeSet<String> sortedEquationNames = new TreeSet<String>(equationNames);
					equNameList.addAll(sortedEquationNames);
				}
			}
			
			if (convertFile == null) {
				equationNames = null;
			}
			hasRefFile = refFile != null;
			if (hasRefFile) {
				progressLabel.setText("Load REFFILE with information over includes, symbol declarations and assignments");
				// The start GAMS file named in the reference file replaces the gamsFile argument.
				gamsFile = loadRefFile (refFile);
			}
			buildInternalFrames(convertFile, gamsFile, refFile);

			if (gamsFile != null) {
				progressLabel.setText("Load GAMS file into editor");
				// removeAll drops a previous load's tabs before the start file is parsed into a
				// new tab.
				tabbedGamsFilePane.removeAll();
				gamsFileParser.parseFile(this, gamsFile, top);
			}
			if (equationNames != null) {
				this.updateVarAndEquBodies();
			}

		} catch (Exception e)
		{
			// Any exception ends the rest of the loading after it is printed; the dockable update
			// below still runs.
			e.printStackTrace();
		}

		// The equations are shown only when this load read a convert file (equationNames is then set).
		if (equDockable != null && equationNames != null) {
			equDockable.setVisible(true);
			varDockable.setVisible(true);
			// varsToEqu is built from the equations loaded above, before the selection boxes are
			// rebuilt.
			parseAllEquations();
			selDockable.buildList();
		}
		else {
			selDockable.setSelBoxes(null);
			varNameJList.updateUI();
			equNameJList.updateUI();
		}
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// updateFrames minimises the file selection and options dockables once loading is done.
		updateFrames();
		setFont();
	}

	private void updateFrames()
	{
		fileSelDockable.setExtendedMode(ExtendedMode.MINIMIZED);
		optDockable.setExtendedMode(ExtendedMode.MINIMIZED);
		control.getContentArea().doLayout();
		
	}

	/**
	 * Size of the first dimension of the Jacobian symbol, used as the stride by calcJacobian.
	 */
	private long 	 firstDimJacobian;
	/**
	 * Jacobian entries keyed by flattened index. When it is null, parseEquation skips all change
	 * annotations.
	 */
	private AgpHashTable jacobianAfterHT;
	private Vector<String> variableNames = new Vector<String>();
	Vector<String> variableShortNames = new Vector<String>();

	
	/**
	 * Variable levels before and after the shock, keyed by the CONVERT variable index.
	 */
	private AgpHashTable varLevlsBeforeHT;
	private AgpHashTable varLevlsAfterHT;
	ConvertParser convertParser = new ConvertParser();
	private Vector<String> equationNames;
	
	private void loadGDXfromConvert(String gdxFileNameBefore, String gdxFileNameAfter)
	{
		// No name (null), an empty name or ".." for the levels-before file means nothing is loaded.
		if (gdxFileNameBefore == null || gdxFileNameBefore.trim().isEmpty()) {
			return;
		}
		
		if (gdxFileNameBefore.trim().equals("..")) {
			return;
		}

		setUpGdxio();
		
		Observer [] observers = new Observer[1];
	
		// The progress bar observes both GDX files while they are read.
		observers[0] = progressBar;

		progressLabel.setText("Load variables levels before shock");
		GdxFile gdxFileBefore = new GdxFile(gdxFileNameBefore, null, gdxJava);
		gdxFileBefore.setObservers(observers);
		
		
		// Symbol 'x' of the first file gives the levels before, as the progress label says.
		GdxParam gdxVarLevelsBefore = new GdxParam("x", gdxFileBefore);
		varLevlsBeforeHT = gdxVarLevelsBefore.getAgpHashTable();


		progressLabel.setText("Load variables levels after shock");
		// With no after file, or the same file as before, loading stops here; varLevlsAfterHT and
		// jacobianAfterHT keep the values they already had.
		if (gdxFileNameAfter == null || gdxFileNameAfter.trim().isEmpty()) {
			return;
		}

		if (gdxFileNameAfter.equals(gdxFileNameBefore)) {
			return;
		}
		GdxFile gdxFileAfter = new GdxFile(gdxFileNameAfter, null, gdxJava);
		gdxFileAfter.setObservers(observers);

		GdxParam gdxVarLevelsAfter = new GdxParam("x", gdxFileAfter);
		varLevlsAfterHT = gdxVarLevelsAfter.getAgpHashTable();

		
		progressLabel.setText("Load Jacobian after shock");
		// The Jacobian is symbol 'A' of the after file; the size of its first dimension becomes
		// the stride for calcJacobian.
		GdxParam gdxJacobianAfter = new GdxParam("A", gdxFileAfter);
		jacobianAfterHT = gdxJacobianAfter.getAgpHashTable();
		firstDimJacobian = gdxJacobianAfter.getDimSize()[0];
	}

	
	/**
	 * Read reference file.
	 * Keep the symbol ids found by Builddoc and generate the include tree
	 * shown in the GamsTrac tree view dockable.
	 * Returns the name of the start GAMS file.
	 */	
	String loadRefFile(String refFile)
	{
		String gamsFile =  null;
		Builddoc builddoc = new Builddoc (agpCapriIniFile);

		// Builddoc is configured without HTML output, without GDX and with an empty include-tree
		// list, using 'modeldir' as the source root.
		builddoc.setHtmlOutput(false);
		builddoc.setUseGdx(false);
		builddoc.setFilesIncludesFromIncludeTreeView(new String[0]);
		builddoc.setRootSourceDir(agpCapriIniFile.get("modeldir").toString());
		String []refFiles = new String[1];
		refFiles [0] = refFile;
		try
		{
			builddoc.generateDocFromReferenceFiles(refFiles);
			// The first parent is taken as the start file.
			GamsSourceFile startFile = builddoc.getParents().elementAt(0);
			
			gamsFile = startFile.getFileName();
			builddocIds = builddoc.getIds();
			this.addNodes(startFile, builddoc);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// top becomes the tree node stored for the start file; fileToNode keys are lower case.
		top = fileToNode.get(gamsFile.toLowerCase());

		return gamsFile;
	}
	
	/**
	 * Per GAMS file, keyed by the name of its tab component: maps from caret offset to variable,
	 * equation, GDX symbol or include name, read by mouseClicked. A fileToSymbolHash entry also
	 * tells loadTreeNode the file is already open, and lineToCaretHash maps line numbers to caret
	 * offsets.
	 */
	HashMap<String, HashMap> fileToVarHash = new HashMap<String, HashMap>();
	HashMap<String, HashMap> fileToEquHash = new HashMap<String, HashMap>();
	HashMap<String, HashMap> fileToSymbolHash = new HashMap<String, HashMap>();
	HashMap<String, HashMap> fileToIncludeHash = new HashMap<String, HashMap>();
	HashMap<String, HashMap> lineToCaretHash = new HashMap<String, HashMap>();
	/**
	 * Tree node for each file or include label, keyed in lower case.
	 */
	HashMap<String, DefaultMutableTreeNode> fileToNode = new HashMap<String, DefaultMutableTreeNode>();
	
	/**
	 * Builds the include tree depth-first. Each include line's first word is the file name. A line
	 * containing ' IF ' or ' GDX' gets its second word as a label prefix, with any IF form shown
	 * as 'IF EXIST '; e.g. 'data.gdx GDX load' becomes the node 'GDX data.gdx'. Other names that
	 * are not found as given are prefixed with 'modeldir'. Includes that Builddoc knows under
	 * their label are expanded recursively.
	 */
	private void addNodes(GamsSourceFile parent, Builddoc builddoc)
	{

		
		String parentName = parent.getFileName();
		DefaultMutableTreeNode curNode = fileToNode.get(parentName.toLowerCase());
		if (curNode == null) {
			curNode = new DefaultMutableTreeNode(parentName);
			this.fileToNode.put(parentName.toLowerCase(), curNode);
		}
		for (String inputLine:parent.getIncludes())
		{
			int index = inputLine.indexOf(" ");
			String longName = new String(inputLine);
			if (index != -1) {
				longName = inputLine.substring(0, index);
			}
			String action = "";
			if (inputLine.contains(" IF ") || inputLine.contains(" GDX")) {
				int index1 = inputLine.indexOf(" ", index + 1);
				action = inputLine.substring(index + 1, index1) + " ";
				if (action.contains("IF")) {
					action = "IF EXIST ";
			}
			}
			else {
				File inc = new File(longName);
				if (!inc.exists()) 
				longName =agpCapriIniFile.get("modeldir").toString() + longName;
			}
			longName = action + longName;
			DefaultMutableTreeNode nextNode = new DefaultMutableTreeNode(longName);
			curNode.add(nextNode);
			this.fileToNode.put(longName.toLowerCase(), nextNode);
			GamsSourceFile next = builddoc.getFiles().get(longName);
			if (next != null) {
				this.addNodes(next, builddoc);
			}
		}
		
	}


	/**
	 * Fills the sorted JList data and the choices for the selection boxes. Each name is split into
	 * a stem and index labels; the stems plus '*' go into the Variables and Equations sets, and
	 * the labels go into one set per index position, shared by equations and variables. For
	 * example, 'supply(r1,wheat)' adds stem 'supply', 'r1' at position 1 and 'wheat' at position
	 * 2. '*' sorts before letters and digits, so it leads each list.
	 */
	private void updateVarAndEquBodies()
	{
		progressLabel.setText("Update equations and variables");
		if (equationNames != null) {
			TreeSet<String> sortedEquationNames = new TreeSet<String>(equationNames);
			equNameList.addAll(sortedEquationNames);
			TreeSet<String> sortedVariableNames = new TreeSet<String>(convertParser.variableNames);
			varNameList.addAll(sortedVariableNames);

			sortedVarPosHashMap = new HashMap<String, Integer>();
			int pos=0;
			for (String s:varNameList)
			{
				sortedVarPosHashMap.put(s.toUpperCase(), pos++);
			}

			sortedEquPosHashMap = new HashMap<String, Integer>();
			pos=0;
			for (String s:equNameList)
			{
				sortedEquPosHashMap.put(s.toUpperCase(), pos++);
			}

			TreeSet<String>  equBodies = new TreeSet <String>();
			String delims = "[(,)\\s]+";

			Vector<TreeSet<String>> subDims = new Vector<TreeSet<String>>();
			equBodies.add("*");
			for (String s:sortedEquationNames) {
				int ipos = s.indexOf("(");
				if (ipos != -1) {
					String s1 = s.substring(0, ipos);
					// Splitting '(r1,wheat)' on brackets, commas and blanks yields an empty first
					// token, which is skipped.
					String[] tokens = s.substring(ipos).trim().split(delims);
					int iDim = 1;
					for (String tok:tokens) {
						if (!tok.isEmpty()) {
							TreeSet<String> t;
							if (subDims.size() < iDim) {
								t = new TreeSet<String>();
								subDims.add(t); 
							}
							else {
								t = subDims.get(iDim - 1);
							}
							t.add(tok);
							iDim++;
						}	
					}
					equBodies.add(s1);
				}
				else {
					equBodies.add(s);
				}
			}

			TreeSet<String>  varBodies = new TreeSet <String>();
			varBodies.add("*");

			for (String s:sortedVariableNames) {

				int ipos = s.indexOf("(");
				if (ipos != -1) {
					String s1 = s.substring(0, ipos);
					String[] tokens = s.substring(ipos).trim().split(delims);
					int iDim = 1;
					for (String tok:tokens) {
						if (!tok.isEmpty()) {
							TreeSet<String> t;
							if (subDims.size() < iDim) {
								t = new TreeSet<String>();
								subDims.add(t); 
							}
							else {
								t = subDims.get(iDim - 1);
							}
							t.add(tok);
							iDim++;
						}	
					}
					varBodies.add(s1);
				}
				else {
					varBodies.add(s);
				}
			}

			dimSets.add(new Vector<String>(varBodies));
			dimNames.add("Variables");
			dimSets.add(new Vector<String>(equBodies));
			dimNames.add("Equations");

			Integer iDim = 1;
			for (TreeSet<String> t:subDims) {
				dimNames.add(iDim.toString());
				Vector<String> v = new Vector<String>(t);
				// Each position's choices also start with '*'.
				v.insertElementAt("*", 0);
				this.dimSets.add(v);
				iDim += 1; 
			}

		}
	}


	/**
	 * Each CONVERT equation line holds the short name, then the long name; every occurrence of the
	 * short name in the body is replaced by the long one. equationsIndex keeps the CONVERT
	 * position, which parseEquation uses as the equation index into the Jacobian. Nothing is
	 * filled when equationNames is null.
	 */
	private void loadEquations()
	{

		equations = new HashMap<String, String>();
		equationsIndex = new HashMap<String, Integer>();
		
		if (equationNames != null) {
			for (int iEqu = 0; iEqu < convertParser.equationNames.size(); iEqu++) {
				String delims = "\\s+";
				String fullLine = convertParser.equationNames.elementAt(iEqu);
				String[] S = fullLine.trim().split(delims);
				String body = convertParser.equations.elementAt(iEqu);

				body = body.replace(S[0], S[1]);
				equationNames.add(S[1]);
				equations.put(S[1], body);
				equationsIndex.put(S[1], iEqu);

				int index = S[1].indexOf("(");
				if (index != -1) {
					S[1] = S[1].substring(0, index);
				}
				equationNamesDef.add(S[1].toUpperCase());
			}


		}
	}
	
	
	/**
	 * Returns a usable path or null. A leading quote removes the first and last character, e.g.
	 * 'model.gms' in quotes becomes model.gms. The name is tried as given, then under 'modeldir'
	 * joined with the file separator.
	 */
	String fileIsValid(String fileName)
	{

		if (fileName.startsWith("'") || fileName.startsWith("\"")) {
			fileName = fileName.substring(1, fileName.length() - 1);
		}
		File file = new File(fileName);
		if (file.exists() && file.isFile()) {
			return fileName;
		} // otherwise try the name relative to the model dir
		else {
			String modelDir = agpCapriIniFile.get("modeldir").toString();
			fileName = modelDir + File.separator + fileName;
			file = new File(fileName);
			if (file.exists() && file.isFile()) {
				return fileName;
			}
			
		}
		return null;
	}

	private void processSelection(ActionEvent e)
	{
		/*
		 * If a dropdown menu has changed update the variable or equation name selection.  
		 */
		curSelectedVar = null;
		// Only combo boxes trigger anything. A box whose name lacks 'quation' drives the variable
		// list; on that side the Variables box gives a name prefix, and each box whose name
		// mentions neither Equation nor Variable gives an index label unless it shows '*'.
		if (e.getSource() instanceof JComboBox)
		{
			if (!((JComboBox<?>) e.getSource()).getName().contains("quation"))
			{
				Vector<String> curSels = new Vector <String>();
				String selVar = null;

				if (selDockable != null) {
					for (JComboBox<String> jc:selDockable.getSelBoxes()) {
						if (jc.getName().contains("Equation") || jc.getName().contains("Variable")) {
							if (jc.getName().equals("Variables")) {
								selVar = (String) jc.getSelectedItem();
							}
						} 
						else {
							String cur = (String) jc.getSelectedItem();
							if (!cur.equals("*")) {
								curSels.add(cur);
							}
						}
					}
				}
				varNameJList.clearSelection();
				
				Vector <Integer> selIndices = new Vector<Integer>();

				int index=0;
				
				for (String s:varNameList)
				{
					// A name matches when it starts with the chosen prefix (or '*' is chosen) and
					// every chosen label appears as '(label', 'label,' or 'label)'. For example,
					// prefix 'supply' and label 'r1' select 'supply(r1,wheat)' but not
					// 'supply(r2,wheat)'.
					if (s.startsWith(selVar) || selVar.equals("*")) {
						boolean found = true;
						for (String cur:curSels) {
							if (!s.contains(cur + ",") &&
								!s.contains(cur + ")") &&
								!s.contains("(" + cur)) {
								found=false;
								break;
							}
						}
						if (found) {
							selIndices.add(index);
						}
					}
					index++;
				}
				int[] ii = new int[selIndices.size()];
				int i=0;
				for (Integer iSel:selIndices) {
					ii[i++] = iSel;
				}
				// The selection is made with processVarUpdates lowered, and then the variable view
				// is rebuilt once.
				processVarUpdates = false;
				varNameJList.setSelectedIndices(ii);
				if (ii.length > 0) {
					varNameJList.ensureIndexIsVisible(ii[0]);
				}
				else {
					varNameJList.ensureIndexIsVisible(0);
				}
				processVarUpdates = true;

				varDockable.updateVarView(true);

			}
			/*
			 * An equation dropdown has changed: update the equation name selection.  
			 */
			else if (!((JComboBox<?>) e.getSource()).getName().equals("Variable"))
			{
				equNameJList.clearSelection();
				Vector <Integer> selIndices = new Vector<Integer>();
				Vector<String> curSels = new Vector <String>();
				String selEqu = null;

				if (selDockable != null) {
					for (JComboBox<String> jc:selDockable.getSelBoxes()) {
						if (jc.getName().equals("Variables") || jc.getName().equals("Equations")) {
							if (jc.getName().equals("Equations")) {
								selEqu = (String) jc.getSelectedItem();
								// The chosen equation is also shown in the reference and GDX
								// views, with a jump into the GAMS source.
								this.setSelectedGdxSymbol(selEqu, true);
							}

						}
						else {
							String cur = (String) jc.getSelectedItem();
							if (!cur.equals("*")) {
								curSels.add(cur);
							}
						}
					}
				}

				int index=0;
				for (String s:this.equNameList)
				{
					if (s.startsWith(selEqu) || selEqu.equals("*")) {
						boolean found = true;
						for (String cur:curSels) {
							if (!s.contains(cur + ",") &&
								!s.contains(cur + ")") &&
								!s.contains("(" + cur)) {
								found=false;
								break;
							}
						}
						if (found) {
							selIndices.add(index);
						}
					}
					index++;
				}
				int[] ii = new int[selIndices.size()];
				int i=0;
				for (Integer iSel:selIndices) {
					ii[i++] = iSel;
				}

				// The equation selection is made with processEquUpdates lowered, and then
				// updateEquView runs once.
				processEquUpdates = false;
				equNameJList.setSelectedIndices(ii);
				processEquUpdates = true;
				this.updateEquView(true);


			}
		}
	}
		
	
	/**
	 * Name of the symbol last sent to the GDX viewer, without its index part.
	 */
	private String curSymbolName;
	
	/**
	 * Shows a symbol in the reference pane and the GDX viewer, and does nothing while
	 * processEquUpdates is false. With a reference file, the symbol's definition is listed, and
	 * with refToGams the GAMS file is opened there with the statement highlighted up to its ';'.
	 * The GDX part needs GDX use, a first GDX file, a name and a visible GDX dockable; indices are
	 * stripped, e.g. 'supply(r1)' becomes 'supply'. A null long name from the viewer shows an
	 * 'Empty symbol' panel.
	 */
	void setSelectedGdxSymbol(String symbolName, boolean refToGams) 
	{
		if (!processEquUpdates) return;
		
		if (hasRefFile) {
			GamsObject o = builddocIds.get(symbolName.toLowerCase());
			if (o != null) {
				int defCaretPos = refDockable.setId(o);
				if (refToGams) {
					this.loadGamsFileFromCaretPos(defCaretPos, refToGams);
				}
			refDockable.setVisible(true);
			}	
		}

		if (!useGDX) return;

		if (gdxFiles[0] == null) {return;}
		
		if (symbolName == null) {		return;	}

		if (!this.gdxDockable.isDockableVisible()) {
			return;
		}
		
		curSymbolName = symbolName;
		int posBracket = symbolName.indexOf("("); 
		if (posBracket != -1) {
			curSymbolName = curSymbolName.substring(0, posBracket);
		}

		AgpDataViewHelperFunctions.setCurTask("GamsTrac");
		AgpDataViewHelperFunctions.setCurTable(null);
		
		String longName = agpGDXViewer.setSelectedSymbol(curSymbolName, false);

		if (longName == null) {
			JPanel jp = new JPanel();
			jp.setBorder(new AgpGrayTitledBorder(longName));
			jp.setLayout(new BorderLayout());
			jp.add(new JLabel("Empty symbol"), BorderLayout.CENTER );
			jp.doLayout(); 
			gdxDockable.getContentPane().removeAll();
			gdxDockable.getContentPane().add(jp);
			
		}
	}

	/**
	 * Puts the first view of a new spread into the GDX dockable, taking over its title,
	 * undecorated and sized to the dockable's content pane.
	 */
	private void setAdv(AgpSpread agpSpread)
	{
		adv = agpSpread.getView(0);

		gdxDockable.setTitleText(adv.getTitle());
		gdxDockable.getContentPane().removeAll();
		gdxDockable.getContentPane().add(adv);
		adv.setUndecorated();
		adv.setSize(gdxDockable.getContentPane().getSize());
		adv.setFont();
	}

	

	/**
	 * Only the 'new agpspread' event is handled.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("new agpspread")) {
			setAdv ((AgpSpread) evt.getNewValue());
		} 
	}

	/**
	 * Selects every equation that references varName, scrolls to the first and renders them once;
	 * a variable without equations changes nothing. Indices come from sortedEquPosHashMap by
	 * upper-cased name.
	 */
	void selectEquationsForVar(String varName, boolean updateVarDockable)
	{
		Vector<String> equs = varsToEqu.get(varName);
		if (equs != null) {
			processEquUpdates = false;
			int[] ii = new int[equs.size()];
			int i=0;
			for (String equ:equs) {
				int index = sortedEquPosHashMap.get(equ.toUpperCase());
				ii[i++] = index;
			}
			equNameJList.setSelectedIndices(ii);
			if (ii.length > 0) {
				equNameJList.ensureIndexIsVisible(ii[0]);
			}
			else {
				equNameJList.ensureIndexIsVisible(0);
			}
			processEquUpdates = true;
			this.updateEquView(updateVarDockable);
		}
	}



	/*
	Handle mouse clicks on the equation, variable, reference and GAMS file text boxes
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		curSelectedVar = null;
		frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// In the equation pane, the click's caret offset is looked up first as a variable, then as
		// an equation header. A variable becomes curSelectedVar, is selected in the list and is
		// shown in the variable view.
		if (e.getSource().equals(equTextArea)) {
			Integer caretPos = equTextArea.getCaretPosition();
			String varName = caretToVarNamesHashMap.get(caretPos);
			if (varName != null) {
				int index = sortedVarPosHashMap.get(varName.toUpperCase());

				curSelectedVar=varName;
				this.setSelectedGdxSymbol(varName, false);

				varNameJList.setSelectedIndex(index);

				varDockable.updateVarView(false);
	
			}
			else {
				String equName = caretToEquHashMap.get(caretPos);
				if (equName != null) {
					this.setSelectedGdxSymbol(equName, true);
				}
			}
		
		}
		if (varDockable != null) {
			// In the variable pane, the clicked variable is selected with processVarUpdates
			// lowered, and then its equations are rendered.
			if (e.getSource().equals(varDockable.getVarTextArea())) {
				Integer caretPos = varDockable.getVarTextArea().getCaretPosition();
				String varName = caretToEquNamesHashMap.get(caretPos);
				if (varName != null) {
					this.processVarUpdates = false;
					curSelectedVar=varName;
					this.setSelectedGdxSymbol(varName, false);
					varNameJList.setSelectedValue(varName, true);
					this.processVarUpdates = true;
					selectEquationsForVar(varName, false);
				
				}
			}
		}
		
		if (refDockable != null) {
			if (e.getSource().equals(refDockable.getIdTextArea())) {
				final Integer caretPos = refDockable.getIdTextArea().getCaretPosition();	
					// A click in the reference pane opens the referenced file at that line without
					// the semicolon search.
					this.loadGamsFileFromCaretPos(caretPos, false);
				
			}
		}
		if (e.getSource() instanceof JEditorPane) {

			// An editor in a GAMS tab sits in a viewport, inside a scroll pane, inside the tabbed
			// pane, hence three getParent steps. The tab component's name is the key of the
			// per-file caret maps.
			if (((JComponent) e.getSource()).getParent().getParent().getParent().equals (tabbedGamsFilePane)) {
				String fileName = tabbedGamsFilePane.getSelectedComponent().getName();
				HashMap<Integer, String> caretToVarNamesHashMap = fileToVarHash.get(fileName);
				HashMap<Integer,String> caretToEquNamesHashMap = fileToEquHash.get(fileName);
				HashMap<Integer, String> caretToSymbolNamesHashMap = fileToSymbolHash.get(fileName);
				HashMap<Integer, String> caretToIncludeHashMap = fileToIncludeHash.get(fileName);


				Integer caretPos = ((JEditorPane)e.getSource()).getCaretPosition();
				// Lookups run in the order variable, equation, GDX symbol, include; the first hit
				// decides and returns. A hit also chooses the matching item in the Variables or
				// Equations box, compared case-insensitively.
				String varName = caretToVarNamesHashMap.get(caretPos);
				if (varName != null) {
					if (selDockable != null && selDockable.getSelBoxes() != null) {
						for (JComboBox<String> c:selDockable.getSelBoxes()) {
							if (c.getName().equals("Variables")) {
								for (int i=0; i < c.getItemCount(); i++) {
									if (c.getItemAt(i).toUpperCase().equals(varName.toUpperCase())) {
										c.setSelectedIndex(i);

									}
								}
							}
						}
					}
					this.setSelectedGdxSymbol(varName, false);
					frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return;
				}
				String equName = caretToEquNamesHashMap.get(caretPos);
				if (equName != null) {
					for (JComboBox<String> c:selDockable.getSelBoxes()) {
						if (c.getName().equals("Equations")) {
							for (int i=0; i < c.getItemCount(); i++) {
								if (c.getItemAt(i).toUpperCase().equals(equName.toUpperCase())) {
									c.setSelectedIndex(i);

								}
							}
						}
					}
					this.setSelectedGdxSymbol(equName, true);
					return;
				}
				String gdxSymbol = caretToSymbolNamesHashMap.get(caretPos);
				if (gdxSymbol != null) {
					this.setSelectedGdxSymbol(gdxSymbol,false);
					frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return;
				}
				// An include opens its file like a tree click.
				String incFile = caretToIncludeHashMap.get(caretPos);
				if (incFile != null) {
					this.loadTreeNode (incFile, 1);
					frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return;
				}
				frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}

	}
	
	/**
	 * Load the GAMS file referenced at the given caret position of the
	 * reference pane, move to the referenced line and highlight it.
	 * 
	 * With semiColon the text between the nearest ";" before and the next
	 * ";" after the definition/assignment is highlighted.
	 */

	private void loadGamsFileFromCaretPos(int caretPos, boolean semiColon)
	{
		// caretPos is an offset in the reference pane; its file is opened or selected through
		// loadTreeNode before the editor is positioned.
		String fileName = refDockable.caretToRefHashMap.get(caretPos);
		if (fileName != null) {
			frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			this.loadTreeNode(fileName, 2);
			Component comp = tabbedGamsFilePane.getSelectedComponent();
			if (comp instanceof JScrollPane) {
				final JScrollPane sp = (JScrollPane) comp;
				try
				{
					// Positioning runs later on the event thread, after the tab switch; the line
					// is turned into an offset through that file's lineToCaretHash.
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							JEditorPane jep;
							jep = (JEditorPane) sp.getViewport().getComponent(0);

							jep.setCaretPosition(0);
							jep.doLayout();

							int line = refDockable.caretToLineHashMap.get(caretPos);
							try
							{
								HashMap<Integer, Integer> ht = lineToCaretHash.get(fileName);
								jep.setCaretPosition(ht.get(line));
								// The highlight starts at the offset recorded for the previous
								// line (0 for the first line).
								int start = (line > 1) ? ht.get(line - 1) : 0;
								if (semiColon) {
									// Find the nearest ";" before the
									// definition/assignment to start the
									// highlight.

									for (; start > 0; start--) {
										if (jep.getText(start, 1).equals(";"))
										{
											start++;
											break;
										}
									}
								}
								int end = Math.max(start, ht.get(line));

								// The highlight stops just before the ';' that is found.
								if (semiColon) {
									//search for ";"
									for (end = start; !jep.getText(end, 1).equals(";"); end++);
								}

								jep.getHighlighter().removeAllHighlights();
								jep.getHighlighter().addHighlight(start, end, new DefaultHighlighter.DefaultHighlightPainter(Color.lightGray));
							}
							catch (BadLocationException e)
							{
								e.printStackTrace();
							}

							frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						}
					});
				}
				catch (Exception exc)
				{
					System.out.println(exc);
				}
			}
		}	
	}
	
	
	@Override
	public void mouseEntered(MouseEvent arg0) 
	{
	}

	@Override
	public void mouseExited(MouseEvent arg0) 
	{
	}


	@Override
	public void mousePressed(MouseEvent e)
	{
		
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		
	}

	/**
	 * Shows a wait cursor around the selection update triggered by a combo box.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		processSelection(e);
	
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}


	/**
	 * Stand-alone start: args[0] names the ini file, and closing the window exits the JVM. The 90%
	 * x 80% size set here is replaced by 90% x 90% in the constructor before pack.
	 */
	public static void main(String[] args)
	{

		try
		{
			UIManager.setLookAndFeel(
				UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc)
		{

			exc.printStackTrace();
			System.err.println("Error loading L&F: " + exc);
		}

		JFrame frame = new JFrame();

		frame.addWindowListener(new WindowAdapter()
		{

			@Override
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});

		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screen = tk.getScreenSize();
		int fw = (int) (screen.getWidth() * .9);

		int fh = (int) (screen.getHeight() * .8);
		frame.setPreferredSize(new Dimension(fw, fh));
		frame.setSize(fw, fh);

		// args[0]: the ini file
		AgpCapriIniFile agpCapriIniFile = new AgpCapriIniFile(args[0], null);

		new GamsTrac(frame, agpCapriIniFile, true);
		frame.pack();
		frame.setVisible(true);
	}

}
