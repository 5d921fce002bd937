package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpColors;
import de.brisavia.GUIElements.AgpComboBox;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.xmlTables.AgpCheckXMLTables;
import de.brisavia.xmlTables.AgpXMLTableDef;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Helper functions of one AgpDataView:
 * <ul>
 * <li>the store of view settings in the ini file (static): keys
 * "agpspread.&lt;task&gt;.&lt;section&gt;.&lt;key&gt;". The section "defaults" holds the number of
 * views, the default view options and the pivot each XML table had last; the section
 * "defaults&lt;n&gt;" holds the table and view options of view n; the unnamed section holds the
 * table name of each view ("tableName&lt;n&gt;"), the size and the current table of the first
 * view.</li>
 * <li>storing and loading the table options (pivot, selections, hidden rows/columns, comparison,
 * view type) and the view options (font, digits, decimal separator, colours, row height, map
 * settings), to the ini file or to an option file (key=value lines, persSettings/default.opt)</li>
 * <li>applying an XML table definition to the cube (through AgpCheckXMLTables), with the history
 * of the tables shown</li>
 * <li>the dimension boxes of the view: buttons for rows, columns and their groups (selection
 * dialog AgpCodeSel, predefined groups AgpFilterSelsDiag), the animation selection button and
 * the combo boxes (AgpComboBox on AgpDimComboBoxModel) for the outer dimensions</li>
 * <li>the width and number of lines the codes of a viewport dimension need</li>
 * </ul>
 */
public class AgpDataViewHelperFunctions {

	/**
	 * The GUI whose ini file holds the settings
	 */
	private static AgpGUIInterface agpGUIInterface = null;

	/**
	 * The task (first part of the keys), e.g. the task whose results are shown
	 */
	private static String curTask = null;

	/**
	 * The section (second part of the keys), null or "" for the unnamed one
	 */
	private static String curTable = null;

	/**
	 * Name of the section shared by all views
	 */
	public static final String DEFAULTS = "defaults";

	private AgpDataView agpDataView;

	/**
	 * If true, applying an XML table does not rebuild the view; the rebuild is done when updates
	 * are switched on again
	 */
	private boolean stopUpdate = false;
	private boolean pendingUpdate = false;

	/**
	 * Per viewport dimension: merged dimensions and full length the selection was made for
	 */
	private HashMap<Integer, String> selSignature = new HashMap<Integer, String>();

	/**
	 * Selections kept by storeSelection, per data dimension (with the length they were made for)
	 */
	private HashMap<Integer, ArrayList<Integer>> storedSelections = new HashMap<Integer, ArrayList<Integer>>();
	private HashMap<Integer, Integer> storedSelectionLens = new HashMap<Integer, Integer>();

	/**
	 * @param agpDataView
	 *            the view served
	 */
	public AgpDataViewHelperFunctions(AgpDataView agpDataView) {
		this.agpDataView = agpDataView;
	}

	// ------------------------------------------------------------------------------------------
	// The ini section store
	// ------------------------------------------------------------------------------------------

	/**
	 * @param gui
	 *            the GUI whose ini file holds the settings
	 */
	public static void setIni(AgpGUIInterface gui) {
		agpGUIInterface = gui;
	}

	public static void setCurTask(String task) {
		curTask = task;
	}

	public static String getCurTask() {
		return curTask;
	}

	/**
	 * @param table
	 *            the section used by get and set; null or "" select the unnamed section
	 */
	public static void setCurTable(String table) {
		curTable = table;
	}

	/**
	 * @return the ini key of a key in a section of the current task
	 */
	static String getKey(String section, String key) {
		StringBuilder b = new StringBuilder("agpspread.");
		if (curTask != null && !curTask.isEmpty()) {
			b.append(curTask).append('.');
		}
		if (section != null && !section.isEmpty()) {
			b.append(section).append('.');
		}
		b.append(key);
		return b.toString().toLowerCase();
	}

	/**
	 * @return the value of a key in a section, null if not set or no ini file
	 */
	static String get(String section, String key) {
		if (agpGUIInterface == null) {
			return null;
		}
		AgpCapriIniFile ini = agpGUIInterface.getAgpCapriIniFile();
		if (ini != null) {
			return ini.getProperty(getKey(section, key), false);
		}
		return agpGUIInterface.getProperty(getKey(section, key));
	}

	/**
	 * Sets a key in a section; a null value removes it
	 */
	static void set(String section, String key, String value) {
		if (agpGUIInterface == null) {
			return;
		}
		AgpCapriIniFile ini = agpGUIInterface.getAgpCapriIniFile();
		if (ini != null) {
			ini.setProperty(getKey(section, key), value);
		} else {
			agpGUIInterface.setProperty(getKey(section, key), value);
		}
	}

	/**
	 * @return the value of key in the current section
	 */
	public static String get(String key) {
		return get(curTable, key);
	}

	/**
	 * Sets key in the current section
	 */
	public static void set(String key, String value) {
		set(curTable, key, value);
	}

	/**
	 * @return the section of view iView
	 */
	static String getViewSection(int iView) {
		return DEFAULTS + iView;
	}

	/**
	 * Selects the section of the view's table: "defaults" selects the shared section, any table
	 * name the section of view iView.
	 * 
	 * @param table
	 *            the table shown (or "defaults")
	 * @param iView
	 *            the number of the view
	 */
	public void setTable(String table, int iView) {
		if (DEFAULTS.equals(table)) {
			setCurTable(DEFAULTS);
		} else {
			setCurTable(getViewSection(iView));
		}
	}

	/**
	 * Stops or restarts the rebuilding of the view when a table is applied. Restarting rebuilds
	 * the view if a table was applied in between.
	 */
	public void setStopUpdate(boolean b) {
		stopUpdate = b;
		agpDataView.setStopUpdates(b);
		if (!b && pendingUpdate) {
			pendingUpdate = false;
			rebuildView();
		}
	}

	// ------------------------------------------------------------------------------------------
	// XML tables
	// ------------------------------------------------------------------------------------------

	/**
	 * Applies a table (history kept, no stored pivot)
	 * 
	 * @see #setXMLTable(String, boolean, boolean, AgpCapriIniFile)
	 */
	public boolean setXMLTable(String tableName, boolean check) {
		return setXMLTable(tableName, check, true, null);
	}

	/**
	 * Applies a table and takes the pivot the table had last from the ini file
	 * 
	 * @see #setXMLTable(String, boolean, boolean, AgpCapriIniFile)
	 */
	public boolean setXMLTable(String tableName, boolean check, AgpCapriIniFile ini) {
		return setXMLTable(tableName, check, true, ini);
	}

	/**
	 * Applies a table
	 * 
	 * @param addToHistory
	 *            false when moving back and forth in the history of tables
	 * @see #setXMLTable(String, boolean, boolean, AgpCapriIniFile)
	 */
	public boolean setXMLTable(String tableName, boolean check, boolean addToHistory) {
		return setXMLTable(tableName, check, addToHistory, null);
	}

	/**
	 * Checks or applies an XML table definition. A blank name (or "No table") shows the plain
	 * cube.
	 * 
	 * @param tableName
	 *            name of the table
	 * @param check
	 *            true: only checks whether the table has data in this cube
	 * @param addToHistory
	 *            true: the table is put on top of the history of the view
	 * @param ini
	 *            if not null, the pivot of the table left is kept as its default, and the table
	 *            applied gets its default pivot
	 * @return check: true if the table is not empty; apply: true if applied with data
	 */
	public boolean setXMLTable(String tableName, boolean check, boolean addToHistory, AgpCapriIniFile ini) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		AgpXMLTablesDef defs = cube.getAgpXMLTablesDef();
		String name = tableName == null ? "" : tableName.trim();
		int pos = -1;
		if (defs != null && !name.isEmpty() && defs.getXMLTables() != null) {
			pos = defs.getTablePos(name);
			if (pos >= defs.getXMLTables().length) {
				pos = -1;
			}
		}
		if (pos < 0) {
			if (!name.isEmpty() && check) {
				return false;
			}
			if (ini != null) {
				storeDefaultPivot();
			}
			showPlainCube(addToHistory);
			return name.isEmpty();
		}
		AgpXMLTableDef def = defs.getXMLTables()[pos];
		AgpCheckXMLTables checker = new AgpCheckXMLTables(false);
		if (check) {
			// Keys are compared with the cube's own keys, not with those of the table shown.
			boolean old = cube.isUsesTableDefs();
			cube.setUsesTableDefs(false);
			boolean notEmpty = checker.check(cube, def, true);
			cube.setUsesTableDefs(old);
			return notEmpty;
		}
		if (ini != null) {
			storeDefaultPivot();
		}
		cube.setUsesTableDefs(false);
		boolean notEmpty = checker.check(cube, def, false);
		cube.setUsesTableDefs(true);
		cube.setTheme(def.getBlank("Theme"));
		if (agpDataView.XMLTableState != null && pos < agpDataView.XMLTableState.length) {
			agpDataView.XMLTableState[pos] = notEmpty ? AgpDataView.TABLE_NOT_EMPTY : AgpDataView.TABLE_EMPTY;
		}
		setCurrentTable(defs.getTableName(pos), addToHistory);
		agpDataView.setPdf(def.getBlank("pdf"));
		resetAllSelections();
		if (ini != null) {
			loadDefaultPivot(defs.getTableName(pos));
		}
		rebuildView();
		return notEmpty;
	}

	/**
	 * Switches the cube back to its own codes, without table definition
	 */
	private void showPlainCube(boolean addToHistory) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		boolean wasPlain = !cube.isUsesTableDefs() && agpDataView.getCurXMLTable().isEmpty();
		cube.setUsesTableDefs(false);
		cube.resetTableInfo();
		cube.setItemEvaluators(0, null);
		cube.resetCodeLen();
		if (wasPlain) {
			// the start of the history: "no table", which back and forward never load
			if (addToHistory && agpDataView.lastXMLTable.isEmpty()) {
				agpDataView.lastXMLTable.add("");
			}
			return;
		}
		setCurrentTable("", addToHistory);
		if (agpDataView.myToolBar != null) {
			agpDataView.setPdf("");
		}
		resetAllSelections();
		rebuildView();
	}

	/**
	 * Sets name, title and history of the table shown
	 */
	private void setCurrentTable(String name, boolean addToHistory) {
		agpDataView.curTableName = name;
		agpDataView.setCurXMLTable(name);
		String base = name;
		if (base.isEmpty()) {
			base = agpDataView.getMyAgpSpread().getTitle() == null ? "" : agpDataView.getMyAgpSpread().getTitle();
		}
		agpDataView.setTitle(base + " [" + agpDataView.getViewPos() + "]");
		if (addToHistory) {
			if (agpDataView.lastXMLTable.isEmpty() || !agpDataView.lastXMLTable.get(0).equals(name)) {
				agpDataView.lastXMLTable.insertElementAt(name, 0);
			}
			agpDataView.setLastTablePos(0);
		}
	}

	/**
	 * Rebuilds toolbars, boxes and the central view, or marks the rebuild as pending while updates
	 * are stopped
	 */
	private void rebuildView() {
		if (stopUpdate) {
			pendingUpdate = true;
			return;
		}
		if (agpDataView.myToolBar == null) {
			// still in the constructor before the first toolbar: init() builds everything
			return;
		}
		agpDataView.afterMergeDialog();
		agpDataView.setDrawmode(agpDataView.getDrawmode());
	}

	/**
	 * Keeps the pivot of the table shown as its default in the shared section
	 */
	private void storeDefaultPivot() {
		String table = agpDataView.getCurXMLTable();
		if (table == null || table.isEmpty() || !agpDataView.isUseDefPivot()) {
			return;
		}
		set(DEFAULTS, table + ".pivot", agpDataView.getAgpDataCube().getAgpPivot().toString());
	}

	/**
	 * Applies the pivot a table had last, if any
	 */
	private void loadDefaultPivot(String table) {
		String s = get(DEFAULTS, table + ".pivot");
		if (s != null && !s.equals(agpDataView.getAgpDataCube().getAgpPivot().toString())) {
			if (agpDataView.getAgpDataCube().getAgpPivot().fromString(s)) {
				resetAllSelections();
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Selections
	// ------------------------------------------------------------------------------------------

	/**
	 * @return merged data dimensions and full length of a viewport dimension as text
	 */
	private String getSignature(int viewDim) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < cube.getNMerged(viewDim); i++) {
			b.append(cube.getMerged(viewDim, i)).append(',');
		}
		b.append(':').append(cube.calculateFullViewDimLen(viewDim));
		return b.toString();
	}

	/**
	 * Makes sure a viewport dimension of the table or the animation has a selection fitting its
	 * merged dimensions; a new or outdated selection selects all elements.
	 */
	private void ensureSelection(int viewDim) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		String signature = getSignature(viewDim);
		if (cube.getSelItems(viewDim) != null && signature.equals(selSignature.get(viewDim))) {
			return;
		}
		int len = cube.calculateFullViewDimLen(viewDim);
		if (cube.hasViewDimStats(viewDim)) {
			len = Math.max(0, len - cube.getNStats());
		}
		ArrayList<Integer> sel = new ArrayList<Integer>(len);
		for (int i = 0; i < len; i++) {
			sel.add(i);
		}
		cube.setSelItems(sel, viewDim);
		if (cube.hasViewDimStats(viewDim)) {
			cube.addStats(viewDim);
		}
		selSignature.put(viewDim, getSignature(viewDim));
	}

	/**
	 * Drops the selections of all viewport dimensions (after the cube's items changed)
	 */
	private void resetAllSelections() {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		for (int viewDim = 0; viewDim < cube.getNViewportDim(); viewDim++) {
			if (viewDim <= AgpDataView.ANIMATION) {
				cube.setSelItems(null, viewDim);
			}
			cube.setDataIndex(viewDim, 0);
		}
		selSignature.clear();
		cube.computeViewDimLens();
	}

	/**
	 * Keeps the selections of the table dimensions and the animation per data dimension, so that
	 * they survive a pivot (see resetSelection)
	 */
	public void storeSelection() {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		storedSelections.clear();
		storedSelectionLens.clear();
		for (int viewDim = 0; viewDim <= AgpDataView.ANIMATION && viewDim < cube.getNViewportDim(); viewDim++) {
			ArrayList<Integer> sel = cube.getSelItems(viewDim);
			if (cube.getNMerged(viewDim) == 1 && sel != null && !cube.hasViewDimStats(viewDim)) {
				int dataDim = cube.getMerged(viewDim, 0);
				storedSelections.put(dataDim, new ArrayList<Integer>(sel));
				storedSelectionLens.put(dataDim, cube.calculateFullViewDimLen(viewDim));
			}
		}
	}

	/**
	 * Gives each table dimension and the animation back the selection its data dimension had at
	 * storeSelection, wherever the data dimension is now.
	 */
	public void resetSelection() {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		boolean changed = false;
		for (int viewDim = 0; viewDim <= AgpDataView.ANIMATION && viewDim < cube.getNViewportDim(); viewDim++) {
			if (cube.getNMerged(viewDim) != 1 || cube.hasViewDimStats(viewDim)) {
				continue;
			}
			int dataDim = cube.getMerged(viewDim, 0);
			ArrayList<Integer> sel = storedSelections.get(dataDim);
			Integer len = storedSelectionLens.get(dataDim);
			if (sel == null || len == null || len != cube.calculateFullViewDimLen(viewDim)) {
				continue;
			}
			if (!sel.equals(cube.getSelItems(viewDim))) {
				cube.setSelItems(new ArrayList<Integer>(sel), viewDim);
				changed = true;
			}
			selSignature.put(viewDim, getSignature(viewDim));
		}
		storedSelections.clear();
		storedSelectionLens.clear();
		if (changed) {
			updateVisible();
		}
	}

	/**
	 * Recomputes the lengths and hidden rows and columns after selections changed
	 */
	private void updateVisible() {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		cube.computeViewDimLens();
		if (cube.isHideEmptyRows() || cube.isOnlyShowOutliers()) {
			cube.buildVisibleRows(true);
		}
		if (cube.isHideEmptyCols()) {
			cube.buildVisibleCols(true);
		}
		cube.computeViewDimLens();
	}

	// ------------------------------------------------------------------------------------------
	// Boxes
	// ------------------------------------------------------------------------------------------

	/**
	 * Creates the control of a viewport dimension. Rows, columns and their groups get a button
	 * with the dimension's name that opens the selection dialog (right click: a menu with the
	 * predefined groups); the animation gets the button of the "select" command of the view; the
	 * outer dimensions get a combo box of their elements. The selection of the table dimensions
	 * and the animation is set up here.
	 * 
	 * @param viewDim
	 *            the viewport dimension
	 * @return the control
	 */
	public JComponent createBox(final int viewDim) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		// a cube on a plain array has its lengths only once they are calculated
		cube.calculateDimLens();
		for (int iDim = 0; iDim <= AgpDataView.ANIMATION && iDim < cube.getNViewportDim(); iDim++) {
			ensureSelection(iDim);
		}
		cube.computeViewDimLens();
		if (viewDim == AgpDataView.ANIMATION) {
			JButton button = new JButton();
			button.getAccessibleContext().setAccessibleName("select");
			button.setToolTipText("Select the elements of " + cube.getTextViewDim(viewDim) + " to animate");
			button.setMargin(new Insets(0, 0, 0, 0));
			button.addActionListener(agpDataView);
			return button;
		}
		if (viewDim < AgpDataView.ANIMATION) {
			return createSelectionButton(viewDim);
		}
		final AgpComboBox box = new AgpComboBox(viewDim, cube);
		AgpDimComboBoxModel model = new AgpDimComboBoxModel(agpDataView, box, viewDim);
		box.setModel(model);
		model.addListDataListener(agpDataView);
		box.setToolTipText(cube.getTextViewDim(viewDim));
		box.setMaximumRowCount(20);
		if (agpDataView.compFont != null) {
			box.setFont(agpDataView.compFont);
		}
		return box;
	}

	/**
	 * The button of a table dimension
	 */
	private JComponent createSelectionButton(final int viewDim) {
		final AgpDataCube cube = agpDataView.getAgpDataCube();
		final JButton button = new JButton();
		Icon icon = agpDataView.myToolBar != null ? agpDataView.myToolBar.loadImageIcon("select") : null;
		if (icon != null) {
			button.setIcon(icon);
		} else {
			button.setText("...");
		}
		button.setMargin(new Insets(0, 1, 0, 1));
		button.setFocusable(false);
		button.setToolTipText("<html>" + agpDataView.ViewportTexts[viewDim] + ": " + cube.getTextViewDim(viewDim)
				+ " (" + cube.getViewDimLen(viewDim) + " of " + cube.getFullLengthOfViewDim(viewDim) + " shown)<br>"
				+ "Click to select elements, right click for more</html>");
		if (agpDataView.compFont != null) {
			button.setFont(agpDataView.compFont);
		}
		button.setBackground(agpDataView.getMyAgpColors().getTableHeaderBackground());
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agpDataView.invokeAgpCodeSelFromBox(viewDim);
			}
		});
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					showSelectionMenu(button, viewDim, e.getX(), e.getY());
				}
			}
		});
		return button;
	}

	/**
	 * The menu of a table dimension: selection dialog, predefined groups, select all
	 */
	private void showSelectionMenu(JComponent invoker, final int viewDim, int x, int y) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		JPopupMenu menu = new JPopupMenu();
		JMenuItem mi = new JMenuItem("Select ..");
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				agpDataView.invokeAgpCodeSelFromBox(viewDim);
			}
		});
		menu.add(mi);
		if (cube.getAgpXMLTablesDef() != null && cube.isUsesTableDefs() && cube.getNMerged(viewDim) > 0
				&& cube.getItemSels()[cube.getMerged(viewDim, 0)] != null) {
			mi = new JMenuItem("Select predefined groups ..");
			mi.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					agpDataView.invokeAgpFilterSelsDiagFromBox(viewDim);
				}
			});
			menu.add(mi);
		}
		mi = new JMenuItem("Select all");
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectAll(viewDim);
			}
		});
		menu.add(mi);
		menu.show(invoker, x, y);
	}

	/**
	 * Selects all elements of a viewport dimension and redraws
	 */
	void selectAll(int viewDim) {
		selSignature.remove(viewDim);
		agpDataView.getAgpDataCube().setSelItems(null, viewDim);
		ensureSelection(viewDim);
		agpDataView.updateDim(viewDim);
	}

	// ------------------------------------------------------------------------------------------
	// Sizes of codes
	// ------------------------------------------------------------------------------------------

	/**
	 * @see #getMaxWordLenAndMaxCodeLines(int, int, boolean)
	 */
	public void getMaxWordLenAndMaxCodeLines(int viewDim, int maxWidth) {
		getMaxWordLenAndMaxCodeLines(viewDim, maxWidth, false);
	}

	/**
	 * Computes the width in pixels and the number of lines the codes of a viewport dimension need
	 * (in the view's bold font) and puts them into the view's codeWidth and codeLines. Codes break
	 * at their line breaks; with maxWidth &gt; 0 lines longer than maxWidth are wrapped at blanks.
	 * Column codes are never narrower than the widest number.
	 * 
	 * @param viewDim
	 *            the viewport dimension
	 * @param maxWidth
	 *            the width to wrap to, 0: no wrapping
	 * @param force
	 *            true: the width is maxWidth, even if a word is wider
	 */
	public void getMaxWordLenAndMaxCodeLines(int viewDim, int maxWidth, boolean force) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		int[] codeWidth = agpDataView.getCodeWidth();
		int[] codeLines = agpDataView.getCodeLines();
		if (codeWidth == null || codeLines == null || viewDim >= codeWidth.length) {
			return;
		}
		int len = cube.getNMerged(viewDim) == 0 ? 0 : cube.getViewDimLen(viewDim);
		if (len == 0) {
			codeWidth[viewDim] = 0;
			codeLines[viewDim] = 0;
			return;
		}
		Font font = agpDataView.compFont != null ? agpDataView.compFont : agpDataView.getFont();
		if (font == null) {
			font = new Font(Font.DIALOG, Font.PLAIN, 12);
		}
		FontMetrics fm = agpDataView.getFontMetrics(font.deriveFont(Font.BOLD));
		int maxLineWidth = 0;
		int maxWordWidth = 0;
		int maxLines = 1;
		for (int i = 0; i < len; i++) {
			String code = cube.getCodeSel(viewDim, i);
			int lines = 0;
			for (String line : code.split("\n", -1)) {
				int w = fm.stringWidth(line);
				for (String word : line.split(" ")) {
					maxWordWidth = Math.max(maxWordWidth, fm.stringWidth(word));
				}
				if (maxWidth > 0 && w > maxWidth) {
					lines += wrappedLines(line, maxWidth, fm);
					maxLineWidth = Math.max(maxLineWidth, maxWidth);
				} else {
					lines++;
					maxLineWidth = Math.max(maxLineWidth, w);
				}
			}
			maxLines = Math.max(maxLines, lines);
		}
		int width;
		if (force && maxWidth > 0) {
			width = maxWidth;
		} else if (maxWidth > 0) {
			width = Math.max(maxWordWidth, Math.min(maxWidth, maxLineWidth));
		} else {
			width = maxLineWidth;
		}
		if (!force) {
			// room for the border of the header cells
			width += fm.stringWidth("  ") + 6;
		}
		if (viewDim == AgpDataView.HORIZONTAL_DIM && !force) {
			width = Math.max(width, agpDataView.numberWidth);
		}
		if (!force && (viewDim == AgpDataView.VERTICAL_DIM || viewDim == AgpDataView.VERTICAL_DIM_GROUP)) {
			// The corner above the row header holds, side by side, a box button and a find field
			// of three characters for rows and for columns; the view gives each find field half
			// the corner less 36 pixels.
			int half = 36 + 3 * fm.charWidth('m');
			width = Math.max(width, cube.getNMerged(AgpDataView.VERTICAL_DIM_GROUP) == 0 ? 2 * half : half);
		}
		if (viewDim == AgpDataView.VERTICAL_DIM) {
			// cells comparing two values show them on two lines
			int mode = cube.getCompareMode();
			if (mode == AgpDataCube.VALUES_PERCENT || mode == AgpDataCube.VALUES_ABSOLUTE
					|| mode == AgpDataCube.VALUES_NORMALIZE || mode == AgpDataCube.VALUES_GTAP
					|| mode == AgpDataCube.ABSOLUTE_PERCENT) {
				maxLines = Math.max(maxLines, 2);
			}
		}
		codeWidth[viewDim] = width;
		codeLines[viewDim] = maxLines;
	}

	/**
	 * @return the number of lines a text needs when wrapped at blanks to width
	 */
	static int wrappedLines(String line, int width, FontMetrics fm) {
		int lines = 1;
		int cur = 0;
		int blank = fm.stringWidth(" ");
		for (String word : line.split(" ")) {
			int w = fm.stringWidth(word);
			if (cur == 0) {
				cur = w;
			} else if (cur + blank + w <= width) {
				cur += blank + w;
			} else {
				lines++;
				cur = w;
			}
		}
		return lines;
	}

	// ------------------------------------------------------------------------------------------
	// Table options
	// ------------------------------------------------------------------------------------------

	/**
	 * @return the table options of the view: table, pivot, view type, selections, box positions,
	 *         hidden rows/columns, codes/keys, comparison, statistics
	 */
	LinkedHashMap<String, String> getTableOptions() {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		LinkedHashMap<String, String> o = new LinkedHashMap<String, String>();
		o.put("tableName", agpDataView.getCurXMLTable());
		o.put("pivot", cube.getAgpPivot().toString());
		o.put("drawmode", agpDataView.getDrawmode());
		for (int viewDim = 0; viewDim < cube.getNViewportDim(); viewDim++) {
			if (cube.getNMerged(viewDim) == 0) {
				continue;
			}
			if (viewDim <= AgpDataView.ANIMATION) {
				ArrayList<Integer> sel = cube.getSelItems(viewDim);
				int full = cube.calculateFullViewDimLen(viewDim);
				if (sel != null && !cube.hasViewDimStats(viewDim) && !isAll(sel, full)) {
					o.put("sel" + viewDim, full + ":" + join(sel));
				}
			} else {
				JComponent[] boxes = agpDataView.getMyBoxes();
				int iBox = viewDim - AgpDataView.BOXES;
				if (boxes != null && iBox < boxes.length && boxes[iBox] instanceof JComboBox) {
					Object item = ((JComboBox<?>) boxes[iBox]).getSelectedItem();
					if (item != null) {
						o.put("box" + viewDim, item.toString());
					}
				}
			}
		}
		o.put("hideEmptyRows", Boolean.toString(cube.isHideEmptyRows()));
		o.put("hideEmptyCols", Boolean.toString(cube.isHideEmptyCols()));
		o.put("onlySelectionVisible", Boolean.toString(cube.isOnlySelectionVisible()));
		o.put("codesAndKeys", Integer.toString(cube.getCodesAndKeys()));
		o.put("compareMode", Integer.toString(cube.getCompareMode()));
		if (cube.getCompareMode() != 0) {
			o.put("compareDims", cube.getCompareDimTextsWithComma());
			o.put("compareItems", cube.getCompareItemsWithComma());
		}
		o.put("compareThreshold", Float.toString(cube.getCompareThreshold()));
		o.put("statistics", join(cube.getStatistics()));
		return o;
	}

	private static boolean isAll(ArrayList<Integer> sel, int full) {
		if (sel.size() != full) {
			return false;
		}
		for (int i = 0; i < full; i++) {
			if (sel.get(i) != i) {
				return false;
			}
		}
		return true;
	}

	private static String join(Iterable<?> list) {
		StringBuilder b = new StringBuilder();
		for (Object o : list) {
			if (b.length() > 0) {
				b.append(',');
			}
			b.append(o);
		}
		return b.toString();
	}

	/**
	 * Applies table options and rebuilds the view
	 * 
	 * @return true if anything was applied
	 */
	boolean applyTableOptions(Map<String, String> o) {
		if (o == null || o.isEmpty()) {
			return false;
		}
		AgpDataCube cube = agpDataView.getAgpDataCube();
		String pivot = o.get("pivot");
		if (pivot != null && !pivot.equals(cube.getAgpPivot().toString())) {
			if (cube.getAgpPivot().fromString(pivot)) {
				resetAllSelections();
			}
		}
		if (o.get("hideEmptyRows") != null) {
			cube.setHideEmptyRows(Boolean.parseBoolean(o.get("hideEmptyRows")));
		}
		if (o.get("hideEmptyCols") != null) {
			cube.setHideEmptyCols(Boolean.parseBoolean(o.get("hideEmptyCols")));
		}
		if (o.get("onlySelectionVisible") != null) {
			cube.setOnlySelectionVisible(Boolean.parseBoolean(o.get("onlySelectionVisible")));
		}
		try {
			if (o.get("codesAndKeys") != null) {
				cube.setCodesAndKeys(Integer.parseInt(o.get("codesAndKeys")));
			}
			if (o.get("compareMode") != null) {
				int mode = Integer.parseInt(o.get("compareMode"));
				if (mode != 0 && o.get("compareDims") != null && o.get("compareItems") != null) {
					cube.setCompareDimStrings(o.get("compareDims").split(","));
					cube.setCompareItemStrings(o.get("compareItems").split(","));
					cube.setCompareMode(mode);
				} else {
					cube.setCompareMode(0);
				}
			}
			if (o.get("compareThreshold") != null) {
				cube.setCompareThreshold(Float.parseFloat(o.get("compareThreshold")));
			}
		} catch (NumberFormatException e) {
			// a damaged entry keeps the current setting
		}
		String statistics = o.get("statistics");
		if (statistics != null && !statistics.isEmpty() && !statistics.equals(join(cube.getStatistics()))) {
			try {
				cube.setStatistics(statistics);
			} catch (IllegalArgumentException e) {
				// unknown statistic
			}
		}
		// The boxes and selections are built for the new pivot before the selections are put back.
		boolean stop = agpDataView.isStopUpdates();
		agpDataView.setStopUpdates(true);
		agpDataView.afterMergeDialog();
		agpDataView.setStopUpdates(stop);
		for (int viewDim = 0; viewDim <= AgpDataView.ANIMATION && viewDim < cube.getNViewportDim(); viewDim++) {
			String s = o.get("sel" + viewDim);
			if (s == null || cube.getNMerged(viewDim) == 0 || cube.hasViewDimStats(viewDim)) {
				continue;
			}
			ArrayList<Integer> sel = parseSelection(s, cube.calculateFullViewDimLen(viewDim));
			if (sel != null) {
				cube.setSelItems(sel, viewDim);
				selSignature.put(viewDim, getSignature(viewDim));
			}
		}
		updateVisible();
		JComponent[] boxes = agpDataView.getMyBoxes();
		for (int viewDim = AgpDataView.BOXES; viewDim < cube.getNViewportDim(); viewDim++) {
			String item = o.get("box" + viewDim);
			int iBox = viewDim - AgpDataView.BOXES;
			if (item != null && boxes != null && iBox < boxes.length && boxes[iBox] instanceof JComboBox) {
				JComboBox<?> box = (JComboBox<?>) boxes[iBox];
				for (int i = 0; i < box.getItemCount(); i++) {
					if (item.equals(box.getItemAt(i))) {
						box.setSelectedIndex(i);
						break;
					}
				}
			}
		}
		agpDataView.updateCompTextField();
		String drawmode = o.get("drawmode");
		if (drawmode == null || drawmode.isEmpty()) {
			drawmode = agpDataView.getDrawmode();
		}
		agpDataView.setDrawmode(drawmode);
		return true;
	}

	/**
	 * @param s
	 *            "fullLength:i,j,k"
	 * @return the positions, null if written for another length or damaged
	 */
	static ArrayList<Integer> parseSelection(String s, int fullLen) {
		int colon = s.indexOf(':');
		if (colon == -1) {
			return null;
		}
		try {
			if (Integer.parseInt(s.substring(0, colon)) != fullLen) {
				return null;
			}
			ArrayList<Integer> sel = new ArrayList<Integer>();
			String list = s.substring(colon + 1);
			if (!list.isEmpty()) {
				for (String tok : list.split(",")) {
					int i = Integer.parseInt(tok.trim());
					if (i < 0 || i >= fullLen) {
						return null;
					}
					sel.add(i);
				}
			}
			return sel;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static final String[] TABLE_KEYS = { "tableName", "pivot", "drawmode", "hideEmptyRows", "hideEmptyCols",
			"onlySelectionVisible", "codesAndKeys", "compareMode", "compareDims", "compareItems", "compareThreshold",
			"statistics" };

	/**
	 * Stores the table options of the view as view iView: the table name into the unnamed section,
	 * the options into the view's section, which stays selected for storeViewOptions. The pivot
	 * also becomes the default of the table.
	 * 
	 * @param gui
	 *            the GUI with the ini file
	 * @param tableName
	 *            the table shown
	 * @param iView
	 *            number of the view
	 */
	public void storeTableOptions(AgpGUIInterface gui, String tableName, int iView) {
		setIni(gui);
		String name = tableName == null ? "" : tableName;
		set(null, "tableName" + iView, name);
		storeDefaultPivot();
		setTable(name, iView);
		String section = getViewSection(iView);
		// keys of selections and boxes depend on the pivot: old ones are removed first
		AgpDataCube cube = agpDataView.getAgpDataCube();
		for (int viewDim = 0; viewDim < cube.getNViewportDim(); viewDim++) {
			set(section, "sel" + viewDim, null);
			set(section, "box" + viewDim, null);
		}
		for (String key : TABLE_KEYS) {
			set(section, key, null);
		}
		for (Map.Entry<String, String> e : getTableOptions().entrySet()) {
			set(section, e.getKey(), e.getValue());
		}
	}

	/**
	 * Loads the table options stored for view iView, if they were stored for this table
	 * 
	 * @return true if options were found and applied
	 */
	public boolean loadTableOptions(AgpGUIInterface gui, String tableName, int iView) {
		setIni(gui);
		setTable(tableName, iView);
		String section = getViewSection(iView);
		String stored = get(section, "tableName");
		String name = tableName == null ? "" : tableName;
		if (stored == null || !stored.equalsIgnoreCase(name)) {
			return false;
		}
		LinkedHashMap<String, String> o = new LinkedHashMap<String, String>();
		for (String key : TABLE_KEYS) {
			String v = get(section, key);
			if (v != null) {
				o.put(key, v);
			}
		}
		AgpDataCube cube = agpDataView.getAgpDataCube();
		for (int viewDim = 0; viewDim < cube.getNViewportDim(); viewDim++) {
			String v = get(section, "sel" + viewDim);
			if (v != null) {
				o.put("sel" + viewDim, v);
			}
			v = get(section, "box" + viewDim);
			if (v != null) {
				o.put("box" + viewDim, v);
			}
		}
		// A pivot stored for another cube (other dimensions) is not taken, see AgpPivot.fromString.
		return applyTableOptions(o);
	}

	/**
	 * Loads table options from an option file (key=value lines); keys of other kinds are ignored
	 */
	public boolean loadTableOptions(BufferedReader br) throws IOException {
		Properties p = new Properties();
		p.load(br);
		LinkedHashMap<String, String> o = new LinkedHashMap<String, String>();
		for (String key : p.stringPropertyNames()) {
			if (!key.equals("tableName")) {
				o.put(key, p.getProperty(key));
			}
		}
		for (String key : VIEW_KEYS) {
			o.remove(key);
		}
		return applyTableOptions(o);
	}

	/**
	 * Writes the table options as key=value lines
	 */
	public void storeTableOptions(Writer w) throws IOException {
		Properties p = new Properties();
		p.putAll(getTableOptions());
		p.store(w, "table options");
	}

	// ------------------------------------------------------------------------------------------
	// View options
	// ------------------------------------------------------------------------------------------

	private static final String[] VIEW_KEYS = { "font", "fractionDigits", "decimalSeparator", "zeroAsEmptyCell",
			"keepRowHeight", "rowHeight", "realZero", "CooFile", "bounds", "useDefPivot", "tableGridColor",
			"tableBackground", "tableHeaderForeground", "tableHeaderBackground", "cellAggregBackground",
			"cellBoldBackground", "cellNormalForeground", "cellLinkForeground", "cellSelectedForeground",
			"cellLinkSelectedForeground", "cellFirstColumnInGroup" };

	/**
	 * Prefix of the map settings (properties of the view's AgpMapClasses)
	 */
	private static final String MAP_PREFIX = "map.";

	/**
	 * @return the view options: font, number format, zero cells, row height, colours, coordinate
	 *         file, position and the map settings
	 */
	LinkedHashMap<String, String> getViewOptions() {
		LinkedHashMap<String, String> o = new LinkedHashMap<String, String>();
		Font f = agpDataView.compFont;
		if (f != null) {
			o.put("font", f.getFamily() + "," + f.getStyle() + "," + f.getSize());
		}
		o.put("fractionDigits", Integer.toString(agpDataView.getFractionDigits()));
		o.put("decimalSeparator", Character.toString(agpDataView.getISepSymbol(null)));
		o.put("zeroAsEmptyCell", Boolean.toString(agpDataView.getZeroAsEmptyCell()));
		o.put("keepRowHeight", Boolean.toString(agpDataView.ViewOpt_KeepRowHight));
		o.put("rowHeight", Integer.toString(agpDataView.ViewOptions_Row_Hight[1]));
		o.put("realZero", Float.toString(agpDataView.getRealZero()));
		o.put("useDefPivot", Boolean.toString(agpDataView.isUseDefPivot()));
		if (agpDataView.getCooFile() != null) {
			o.put("CooFile", agpDataView.getCooFile());
		}
		Rectangle r = agpDataView.getBounds();
		if (r.width > 0 && r.height > 0) {
			o.put("bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
		}
		AgpColors c = agpDataView.getMyAgpColors();
		o.put("tableGridColor", rgb(c.getTableGridColor()));
		o.put("tableBackground", rgb(c.getTableBackground()));
		o.put("tableHeaderForeground", rgb(c.getTableHeaderForeground()));
		o.put("tableHeaderBackground", rgb(c.getTableHeaderBackground()));
		o.put("cellAggregBackground", rgb(c.getCellAggregBackground()));
		o.put("cellBoldBackground", rgb(c.getCellBoldBackground()));
		o.put("cellNormalForeground", rgb(c.getCellNormalForeground()));
		o.put("cellLinkForeground", rgb(c.getCellLinkForeground()));
		o.put("cellSelectedForeground", rgb(c.getCellSelectedForeground()));
		o.put("cellLinkSelectedForeground", rgb(c.getCellLinkSelectedForeground()));
		o.put("cellFirstColumnInGroup", rgb(c.getCellFirstColumnInGroup()));
		AgpMapClasses amc = agpDataView.getAgpMapClasses();
		if (amc != null) {
			for (String key : amc.getKeys()) {
				String v = amc.get(key);
				if (v != null) {
					o.put(MAP_PREFIX + key, v);
				}
			}
		}
		return o;
	}

	private static String rgb(Color c) {
		return c == null ? null : Integer.toString(c.getRGB() & 0xffffff);
	}

	private static Color color(String s, Color old) {
		if (s == null) {
			return old;
		}
		try {
			return new Color(Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			return old;
		}
	}

	/**
	 * Applies view options
	 * 
	 * @return true if anything was applied
	 */
	boolean applyViewOptions(Map<String, String> o) {
		if (o == null || o.isEmpty()) {
			return false;
		}
		String s = o.get("font");
		if (s != null) {
			String[] parts = s.split(",");
			try {
				if (parts.length == 3) {
					agpDataView.getMyOptionDLG().setFont(new Font(parts[0], Integer.parseInt(parts[1].trim()),
							Integer.parseInt(parts[2].trim())));
				}
			} catch (NumberFormatException e) {
				// keeps the font
			}
		}
		try {
			if (o.get("fractionDigits") != null) {
				agpDataView.setFractionDigits(Integer.parseInt(o.get("fractionDigits").trim()));
			}
			if (o.get("rowHeight") != null) {
				agpDataView.setViewOptions_Row_Hight(1, Integer.parseInt(o.get("rowHeight").trim()));
			}
			if (o.get("realZero") != null) {
				agpDataView.getAgpDataCube().setRealZero(Float.parseFloat(o.get("realZero").trim()));
			}
		} catch (NumberFormatException e) {
			// a damaged entry keeps the current setting
		}
		s = o.get("decimalSeparator");
		if (s != null && !s.isEmpty()) {
			agpDataView.setISepSymbol(s);
			agpDataView.setISep(s.charAt(0) == ',' ? 1 : 0);
		}
		if (o.get("zeroAsEmptyCell") != null) {
			boolean b = Boolean.parseBoolean(o.get("zeroAsEmptyCell"));
			agpDataView.setZeroAsEmptyCell(b);
			agpDataView.getDataModel().zeroAsEmptyCell = b;
		}
		if (o.get("keepRowHeight") != null) {
			agpDataView.setViewOpt_KeepRowHight(Boolean.parseBoolean(o.get("keepRowHeight")));
		}
		if (o.get("useDefPivot") != null) {
			agpDataView.setUseDefPivot(Boolean.parseBoolean(o.get("useDefPivot")));
		}
		if (o.get("CooFile") != null && !o.get("CooFile").isEmpty()) {
			agpDataView.setCooFile(o.get("CooFile"));
		}
		AgpColors c = agpDataView.getMyAgpColors();
		c.setTableGridColor(color(o.get("tableGridColor"), c.getTableGridColor()));
		c.setTableBackground(color(o.get("tableBackground"), c.getTableBackground()));
		c.setTableHeaderForeground(color(o.get("tableHeaderForeground"), c.getTableHeaderForeground()));
		c.setTableHeaderBackground(color(o.get("tableHeaderBackground"), c.getTableHeaderBackground()));
		c.setCellAggregBackground(color(o.get("cellAggregBackground"), c.getCellAggregBackground()));
		c.setCellBoldBackground(color(o.get("cellBoldBackground"), c.getCellBoldBackground()));
		c.setCellNormalForeground(color(o.get("cellNormalForeground"), c.getCellNormalForeground()));
		c.setCellLinkForeground(color(o.get("cellLinkForeground"), c.getCellLinkForeground()));
		c.setCellSelectedForeground(color(o.get("cellSelectedForeground"), c.getCellSelectedForeground()));
		c.setCellLinkSelectedForeground(color(o.get("cellLinkSelectedForeground"), c.getCellLinkSelectedForeground()));
		c.setCellFirstColumnInGroup(color(o.get("cellFirstColumnInGroup"), c.getCellFirstColumnInGroup()));
		AgpMapClasses amc = agpDataView.getAgpMapClasses();
		if (amc != null) {
			for (Map.Entry<String, String> e : o.entrySet()) {
				if (e.getKey().startsWith(MAP_PREFIX)) {
					try {
						amc.put(e.getKey().substring(MAP_PREFIX.length()), e.getValue());
					} catch (IllegalArgumentException ex) {
						// a setting the map classes do not know
					}
				}
			}
		}
		s = o.get("bounds");
		if (s != null && agpDataView.getDesktopPane() != null) {
			String[] parts = s.split(",");
			try {
				if (parts.length == 4) {
					agpDataView.setBounds(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
							Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
					agpDataView.setPreferredSize(agpDataView.getSize());
				}
			} catch (NumberFormatException e) {
				// keeps the position
			}
		}
		agpDataView.setFont();
		agpDataView.setTableFont();
		agpDataView.repaint();
		return true;
	}

	/**
	 * Stores the view options into the current section
	 * 
	 * @param gui
	 *            the GUI with the ini file
	 */
	public void storeViewOptions(AgpGUIInterface gui) {
		if (gui == null) {
			return;
		}
		setIni(gui);
		for (String key : VIEW_KEYS) {
			set(key, null);
		}
		for (Map.Entry<String, String> e : getViewOptions().entrySet()) {
			set(e.getKey(), e.getValue());
		}
	}

	/**
	 * Loads the view options from the current section
	 * 
	 * @return true if options were found
	 */
	public boolean loadViewOptions(AgpGUIInterface gui) {
		if (gui == null) {
			return false;
		}
		setIni(gui);
		LinkedHashMap<String, String> o = new LinkedHashMap<String, String>();
		for (String key : VIEW_KEYS) {
			String v = get(key);
			if (v != null) {
				o.put(key, v);
			}
		}
		AgpMapClasses amc = agpDataView.getAgpMapClasses();
		if (amc != null) {
			for (String key : amc.getKeys()) {
				String v = get(MAP_PREFIX + key);
				if (v != null) {
					o.put(MAP_PREFIX + key, v);
				}
			}
		}
		return applyViewOptions(o);
	}

	/**
	 * Loads view options from an option file (key=value lines); keys of other kinds are ignored
	 */
	public boolean loadViewOptions(BufferedReader br) throws IOException {
		Properties p = new Properties();
		p.load(br);
		LinkedHashMap<String, String> o = new LinkedHashMap<String, String>();
		for (String key : VIEW_KEYS) {
			if (p.getProperty(key) != null && !key.equals("bounds")) {
				o.put(key, p.getProperty(key));
			}
		}
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith(MAP_PREFIX)) {
				o.put(key, p.getProperty(key));
			}
		}
		return applyViewOptions(o);
	}

	/**
	 * Writes the view options as key=value lines
	 */
	public void storeViewOptions(Writer w) throws IOException {
		Properties p = new Properties();
		for (Map.Entry<String, String> e : getViewOptions().entrySet()) {
			if (e.getValue() != null) {
				p.setProperty(e.getKey(), e.getValue());
			}
		}
		p.store(w, "view options");
	}
}
