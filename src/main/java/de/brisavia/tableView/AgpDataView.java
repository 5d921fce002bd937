package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpColors;
import de.brisavia.GUIElements.AgpDesktopManager;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpToolBar;
import de.brisavia.GUIElements.AgpTranspoSliders;
import de.brisavia.dataExport.AgpCopySelectedCellsToClipboard;
import de.brisavia.dataExport.AgpDataViewExportToFile;
import de.brisavia.ggig.GUI;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.graphics.AgpJFreeChart;
import de.brisavia.graphics.AgpJFreeChartDLG;
import de.brisavia.graphics.AgpNetworkChart;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.map.AgpMapDLG;
import de.brisavia.map.AgpMapPanel;
import de.brisavia.map.AgpMapRegionWindow;
import de.brisavia.map.AgpMarkovGraph;
import de.brisavia.stats.AgpDataViewStatsDLG;
import de.brisavia.stats.AgpHistoGramWindow;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpDecimalFormat;
import de.brisavia.xmlTables.AgpXMLTableDef;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.print.PrinterJob;
import java.beans.PropertyVetoException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Stack;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import weka.gui.explorer.AgpClassificationClasses;
import weka.gui.explorer.AgpMachLearn;

/**
 * <p>
 * Title: agePrim1
 * </p>
 * <p>
 * Description: This class is the main spreadsheet
 * </p>
 * 
 */



public class AgpDataView extends JInternalFrame implements ActionListener, ChangeListener, MouseListener, 
		MouseMotionListener, InternalFrameListener, ListDataListener {

	private static final long serialVersionUID = 1L;
	/**
	 * This is the complete Spreadsheet-window with all associated components (editfields, itemLists etc.)
	 * it is only added to the Desktop
	 */
	private JPanel myOwnPanel = new JPanel(new BorderLayout());
	
	/**
	 * the name of the view
	 */
	private String name;
	
	/**
	 * the JTable drawn for this View
	 */
	private AgpJTable myTable = null;
	
	/**
	 * the AgpCube desribing this View
	 */
	private AgpDataCube agpDataCube;
	
	/**
	 * The sorter handling this view
	 */
	private TableSorter sorter;
	
	/**
	 * The header group for this view-table
	 */
	private GroupableTableHeader GTH;
	
	/**
	 * Codes of the upper left table cell, kept to restore the scroll position
	 */
	private String[] oldCode = new String[4];
	
	/**
	 * Title of the view (same as internal frame)
	 */
	private String title;
	
	/**
	 * The path to the coordinate file used for this spreadsheet. 
	 */
	protected String cooFile;
	
	/**
	 * The path to the coordinate file that was originally set.
	 */
	protected String oriCooFile;
	
	/**
	 * Is coordinate file read already? 
	 */
	private boolean isCooRead = false;
	
	/**
	 * Should automatic redrawings be stopped?
	 */
	private boolean stopUpdates = false;
	
	/**
	 * Should a minimal toolbar be shown?
	 */
	private boolean minimalToolBar = false;
	
	/**
	 * The auxiliary widow to show region name and row, column as non-graphical information
	 */
	private AgpMapRegionWindow agpMapRegionWindow = null;
	
	/**
	 * Preferred width of the map and Markov panels in pixel
	 */
	private int xMaxp = 1200;
	/** 
	 * Preferred height of the map and Markov panels in pixel
	 */
	private int yMaxp = 800;
	
	/**
	 * Helper functions (contains the item list Boxes for all view dimensions)
	 */
	public AgpDataViewHelperFunctions agpDataViewHelperFunctions;
	
	/**
	 * the JScrollPane containing the spreadsheet
	 */
	private JScrollPane tablePane;

	/**
	 * the source for all data (table/chart/map)
	 */
	private AgpTableModel dataModel;
	
	/**
	 * the model for the rows (may be partitioned in row groups/rows) 
	 */
	private AbstractTableModel rowMergeModel;
	
	/**
	 * The rowHeader, if a table view is shown
	 */
	private AgpMultiSpanCellTable rowHeaderTable;

	/**
	 * returns the model for rows
	 * @return
	 */
	public AbstractTableModel getRowMergeModel() {
		return rowMergeModel;
	}

	/**
	 * reads the rowHeader
	 * @return
	 */
	public AgpMultiSpanCellTable getRowHeaderTable() {
		return rowHeaderTable;
	}

	/**
	 * The regional level shown
	 */
	private int RegionalLevel = -1;

	/**
	 * Set regional level
	 * @param regionalLevel
	 */
	public void setRegionalLevel(int regionalLevel) {
		RegionalLevel = regionalLevel;
	}

	/**
	 * Get regional level
	 * @return
	 */
	public int getRegionalLevel() {
		return RegionalLevel;
	}

	/**
	 * the view-title
	 */
	public String getTitle() {
		return title;
	}
	/** 
	 * Constructor creating a View by copying a given view
	 * @param copy The View to copy
	 */
	public AgpDataView(AgpDataView copy) {
		this(copy.agpDataCube, copy.myApplet, copy.myAgpSpread, copy.compFont, copy.hasToolBar);
	}
	
	/**
	 * the view's name
	 */
	public void setName(String myName) {
		this.name = myName;
	}
	
	/**
	 * returns the number in square brackets at the end of the title, or null if there is none
	 * @return
	 */
	public Integer getViewNumber() {
		if(this.getTitle() == null) {
			return null;
		}
		if(this.getTitle().trim().endsWith("]")==false) {
			return null;
		}
		// The title is split at either bracket. "Spread [3]" gives {"Spread ", "3"}, so 3 is
		// returned. Only the first bracketed part is read, so "A [x] [3]" gives null because "x"
		// is not a number.
		String[] number = this.getTitle().trim().split("\\[|\\]");
		if(number.length>1) {
			try {
				return Integer.parseInt(number[1]);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
		
	}

	/**
	 * This method is used for generating the table
	 */
	private void generateTable() {
		// Rebuilds the sorter, JTable, header and row header from dataModel. cornerPane must
		// already exist, and setTableFont() has to follow to set fonts and sizes.
		this.setCooRead(false); // coordinates have to be read again
		dataModel.fireTableDataChanged();
		// The JTable is built on the sorter, so table rows are view rows. sorter.modelIndex
		// converts them back to model rows.
		this.sorter = new TableSorter(dataModel);
		this.sorter.setAgpDataView(this);
		this.myTable = new AgpJTable(this.sorter, this);  // The JTable
		this.GTH = null; 
		TableColumnModel columnModel = myTable.getColumnModel(); // the column model
		this.GTH = new GroupableTableHeader(columnModel); // includes grouping of headers
		// With column groups every group spans the same number of columns, the length of the
		// column dimension. 0 means no header grouping.
		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			this.GTH.setColumnsPerHeader(agpDataCube.getViewDimLen(HORIZONTAL_DIM)); // if columns are grouped, each column group has the same length
			this.GTH.setAgpDataView(this);
		} else {
			this.GTH.setColumnsPerHeader(0);
		}
		// Header columns can be dragged to a new order only when fewer than two data dimensions
		// are merged into the column groups.
		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) < 2) {
			this.GTH.setReorderingAllowed(true);
		}
		this.myTable.setTableHeader(GTH);
		this.myTable.addMouseListener(new MouseAdapter() { // if you double click on a table you can retrieve a view from XML Tables (if you click on a cell linked to one)
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2) {
					int row = myTable.rowAtPoint(new Point(e.getX(), e.getY()));
					int col = myTable.columnAtPoint(new Point(e.getX(), e.getY()));
					String link = getLink(row, col);
					// getLink returns "" when no linked non-empty table applies, and then nothing
					// happens.
					if (!link.equals("")){
						agpDataViewHelperFunctions.setXMLTable(getLink(row, col), false);                    
					}
				}
			}
		});
		myTable.setTableHeader(this.GTH);
		myTable.setGridColor(myAgpColors.getTableGridColor());
		myTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		myTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		myTable.setCellSelectionEnabled(true);
		AgpDataView.this.setBackground(myAgpColors.getTableBackground());
		myTable.setBackground(myAgpColors.getTableBackground());
		int nRows = 1; // rowHeaderTable (grouped rows)
		// rowHeaderTable merges cells over nRows rows, one row group. Without row groups every row
		// stands alone.
		if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) // if row groups are present
			nRows = agpDataCube.getViewDimLen(VERTICAL_DIM); // How many rows are there in one row group?  
		this.rowHeaderTable = new AgpMultiSpanCellTable(rowMergeModel, nRows); // telling rowHeaderTable how many rows a row model has 
		this.rowHeaderTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		this.rowHeaderTable.addMouseListener(new MouseAdapter() { // if you click on an aggregated row name it jumps to the matching row above or below
			@Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 1) {
                    int row = rowHeaderTable.rowAtPoint(new Point(e.getX(), e.getY()));
                    int col =rowHeaderTable.columnAtPoint(new Point(e.getX(), e.getY()));
                    // Aggregation mode 1 jumps down and mode 2 jumps up. Other modes ignore the
                    // click.
                    if (agpDataCube.getAggreg(row, col) == 1) {
                        jumpToAggreg(row, col, 1);
                    } else if (agpDataCube.getAggreg(row, col) == 2) {
                        jumpToAggreg(row, col, 2);
                    }
                }
            }
		});
		sorter.setRowHeaderTable(rowHeaderTable);
		sorter.setDF(this.getDF());
		// UIManager defaults are read when a component installs its UI, so this width applies to
		// scroll bars created afterwards, including those of tablePane just below.
		UIManager.put("ScrollBar.width", new Integer(12));
		tablePane = new JScrollPane(myTable); // The table has been assembled (with sorter) and been put into tablePane(which is JScrollPane)
		tablePane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0)); 
		tablePane.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0,0));
		AgpRowHeigth myAgpRowHeigth = new AgpRowHeigth(rowHeaderTable, myTable, this); // allows changing the row height
		myAgpRowHeigth.setEnabled(true);
		AgpRowHeaderResizer myAgpRowHeaderResizer = new AgpRowHeaderResizer(tablePane, this); // allows horizontal resizing of the row header
		myAgpRowHeaderResizer.setEnabled(true);
		// Container.add returns the component it was given, so the corner is cornerPane itself.
		// The BorderLayout panel around it is not kept.
		tablePane.setCorner("UPPER_LEFT_CORNER", 
				new JPanel(new BorderLayout()).add("West", cornerPane));
		tablePane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
	    
	    // The viewport height divided by half a row height. A 400 px viewport with 20 px rows
	    // gives 400 / 10 = 40 for setAddRows.
	    int addRows = myTable.getPreferredScrollableViewportSize().height/ (myTable.getRowHeight()/2);
	    dataModel.setAddRows(addRows);
	    
	    calculateCluster();
	}
	
	/**
	 * Get (first) link for a specified table cell
	 * @param row The row of the cell
	 * @param col The column of the cell
	 * @return The XMLTable which is linked to this cell
	 */
	public String getLink(int row, int col) {
		int realCol = myTable.convertColumnIndexToModel(col);
		// The returned value is not used. The call is made before the loop, which then reads the
		// cube's data index of each linked dimension.
		myTable.getModel().getValueAt(row, realCol);
		// Row groups, rows, column groups and columns are searched in that order. The first merged
		// data dimension that has links decides, and checkLink may still turn its link into "".
		for (int iDim = 0; iDim < 4; iDim++) { // row groups, rows, column groups, columns: do they have an associated XMLTable?
			for (int i = 0; i < agpDataCube.getNMerged(iDim); i++) {
				int jDim = agpDataCube.getMerged(iDim, i);
				if (agpDataCube.getHasLinks(jDim)) {
					return checkLink(agpDataCube.getLink(agpDataCube.getDataIndex()[jDim]));
				}
			}
		}
		return "";
	}
	
	/**
	 * getter for the aggregation styles
	 * @param row
	 * @return the first non-zero aggregation mode of the row header cells in this row, 0 otherwise
	 */
	public int getAggregCell(int row) {
		// Returns the first non-zero mode, checking the row group column before the row column.
		for (int iCol = 0; iCol < this.rowMergeModel.getColumnCount(); iCol++) {
			int mode = agpDataCube.getAggreg(row, iCol);
			if (mode != 0) return mode;
		}
		return 0;
	}

	/**
	 * getter for the style
	 * @param row
	 * @return
	 */
	public int getStyleCell(int row) {
	    // -1 means no style, and the first other value wins.
	    for (int iCol = 0; iCol < this.rowMergeModel.getColumnCount(); iCol++) {
	        int mode = agpDataCube.getStyle(row, iCol);
	        if (mode != -1) return mode;
	        }
	    return -1;
	}
	
	/**
	 *  Jumps to the next row with the same row header content
	 * @param row The current row (0-based)
	 * @param col The current column (0-based)
	 * @param mode Searches downwards (mode==1) or upwards (mode==2)
	 */
	private void jumpToAggreg(int row, int col, int mode) {
		// Only rows whose text in the same row header column equals this cell's text count. An
		// empty cell returns at once, and a mode other than 1 or 2 does nothing.
		String curRowContent = (String) rowMergeModel.getValueAt(row, col);
		if (curRowContent == null) return;
		if (mode == 1) {
			for (int iRow = row + 1; iRow < rowMergeModel.getRowCount(); iRow++) {
				String curContent = (String) rowMergeModel.getValueAt(iRow, col);
				if (curContent != null) {
					if (curContent.equals(curRowContent)) {
						// The horizontal scroll position is saved and restored, so the jump moves
						// only vertically.
						int value = tablePane.getHorizontalScrollBar().getValue();
						Rectangle r = rowHeaderTable.getCellRect(iRow, col, true);
						// The rectangle is 1 px wide and as tall as the vertical scroll bar, so
						// scrolling it into view puts the found row at the top where the scroll
						// range allows. The row header and the table share row heights, so this
						// rectangle is valid for myTable.
						r.setSize(1, (int)tablePane.getVerticalScrollBar().getSize().getHeight());
						myTable.scrollRectToVisible(r);
						tablePane.getHorizontalScrollBar().setValue(value);
						return;
					}
				}
			}
			return;
		} else if (mode == 2) {
			// The same search runs upwards, ending at row 0.
			for (int iRow = row - 1; iRow >= 0; iRow--) { 
				String curContent = (String) rowMergeModel.getValueAt(iRow, col);
				if (curContent != null) {
					if (curContent.equals(curRowContent)) {
						int value = tablePane.getHorizontalScrollBar().getValue();
						Rectangle r = rowHeaderTable.getCellRect(iRow, col, true);
						r.setSize(1, (int)tablePane.getVerticalScrollBar().getSize().getHeight());
						myTable.scrollRectToVisible(r);
						tablePane.getHorizontalScrollBar().setValue(value);
						return;
					}
				}
			}						        
			return;
		}
	}
	
	/**
	 * Check whether associated XML tables are available
	 * @param link The XMLTable to check
	 * @return '' If no link is available, link if link to XMLTables is available and not empty
	 */
	public String checkLink(String link) {
		// A link counts only if it names a known XML table whose state is TABLE_NOT_EMPTY.
		// Unknown, unchecked and empty tables all give "".
		if (link != "") {
			// XMLTableState is indexed like this list of table names.
			int iTable = agpDataCube.getxmlTablesNames().indexOf(link);
			if (iTable == -1) {
				return "";
			} else {
				if (XMLTableState[iTable] == TABLE_NOT_EMPTY)  {
					return link;
				}
				else {
					return "";
				}
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Get the tooltip of a row or column
	 * @param iDim Current viewDimension
	 * @param iPos Current Position in viewDimension
	 * @return The tooltip for a column or row
	 */
	protected String getTooltip (final int iDim, final int iPos) {
		if (iDim == 3 || iDim == 2) { // 3 and 2 are columns
			// Only the effect of this call is used. Dimensions 2 and 3 address column iPos in row
			// 0, and dimensions 0 and 1 address row iPos in column 0, before getDataIndex() is
			// read below.
			dataModel.getValueAt(0, iPos, false); 
		}
		else if (iDim == 1 || iDim == 0){
			dataModel.getValueAt(iPos, 0, false);
		}
		for (int i = 0; i < agpDataCube.getNMerged(iDim); i++) {
			int jDim = agpDataCube.getMerged(iDim, i);
			if (agpDataCube.getHasTooltips(jDim) == true) {
				return agpDataCube.getTooltip(agpDataCube.getDataIndex()[jDim]);
			}
		}
		return "";
	}
	
	/**
	 * The pdf link to the documentation
	 * @param iDim Current viewDimension
	 * @param iPos Current Position in viewDimension
	 * @return The pdf link for a column or row
	 */
	protected String getPdf(int iDim, int iPos) {
		if (iDim == 3 || iDim == 2) { // 3 and 2 are columns
			// Same addressing as in getTooltip, before the pdf of the first merged dimension with
			// pdfs is read.
			dataModel.getValueAt(0, iPos, false); 
		}
		else if (iDim == 1 || iDim == 0){
			dataModel.getValueAt(iPos, 0, false);
		}
		for (int i = 0; i < agpDataCube.getNMerged(iDim); i++) {
			int jDim = agpDataCube.getMerged(iDim, i);
			if (agpDataCube.getHasPdfs(jDim) == true) {
				return agpDataCube.getPdf(agpDataCube.getDataIndex()[jDim]);
			}
		}
		return "";
		
	}
	
	
	/**
	 * Shared part of the constructors
	 * @param owner the spread owning this view
	 * @param font Font settings
	 * @param hasToolbar Should a toolbar be added?
	 */
	private void constructor(AgpSpread owner, Font font, Boolean hasToolbar) {
		this.compFont = font;
		this.hasToolBar = hasToolbar;
		if (owner.getAgpGUIInterface() != null) {
			owner.getAgpGUIInterface().setHelpId(this, "Exploitation.tableView");
		}
		// The model directory is passed only when a GUI interface exists; otherwise AgpMapClasses
		// gets null.
		if (agpDataCube.getAgpGUIInterface() != null) {
			this.AMC = new AgpMapClasses(agpDataCube, agpDataCube.getAgpGUIInterface().getProperty("modelDir"));
		} else {
			this.AMC = new AgpMapClasses(agpDataCube, null);
		}
		// The cube and the histogram window share this AMC instance.
		agpDataCube.setAgpMapClasses(AMC);
		this.agpHistogramWindow = new AgpHistoGramWindow(AMC, this);
	    myAgpJFreeChart = new AgpJFreeChart();
	    myAgpNetworkChart = new AgpNetworkChart();
		
	    this.setZeroAsEmptyCell((owner.zeroAsEmptyCells));
		// dataModel must exist before rowMergeModel, which takes its row count from it, and before
		// generateTable().
		dataModel = new AgpTableModel(this);
		dataModel.setAgpDataView(this);
		this.rowMergeModel = new AbstractTableModel() { // Concerns the nesting of row groups		
			private static final long serialVersionUID = 1L;

			public int getColumnCount() {
				/** 
				 * return 2 if there are row groups, otherwise only one column 
				 */
				if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) return 2;
				return 1;
			}

			public int getRowCount() {
				return getDataModel().getRowCount();
			}

			public Object getValueAt(int index, int col) {
				// Indices at or past getNRow() return null, so any rows that getRowCount() reports
				// beyond the data rows stay blank.
				if (index >= getDataModel().getNRow()) return null;
				// index is a view row. sorter.modelIndex turns it into the unsorted model row
				// before the group arithmetic is done.
				int row = sorter.modelIndex(index);
				int rowGroup = 0;
				if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) {
					// Model rows run group by group. With 5 rows per group, model row 12 is group
					// 12 / 5 = 2 and row 12 % 5 = 2 within it. Column 1 returns the row code and
					// column 0 the row group code.
					rowGroup = row / agpDataCube.getViewDimLen(VERTICAL_DIM);
					row = row % agpDataCube.getViewDimLen(VERTICAL_DIM);
					if ( col == 1)
						return agpDataCube.getCodeSelRaw(VERTICAL_DIM, row);
					else
						return agpDataCube.getCodeSelRaw(VERTICAL_DIM_GROUP, rowGroup);
				}
				else {
					return agpDataCube.getCodeSelRaw(VERTICAL_DIM, row);
				}
			}

			public String getColumnName(int col) {
				return " ";
			}

			public Class<?> getColumnClass(int c) {
				return new String().getClass();
			}

			public boolean isCellEditable(int row, int col) {
	            return agpDataCube.isEditable();

			}
			
			// Edits in the row header are dropped, even when isCellEditable returns true.
			public void setValueAt(Object aValue, int row, int col){
				  // Do Nothing
				 }
		};

		// Every viewport dimension starts at its first element.
		for (int iDim = 0;iDim<agpDataCube.getNViewportDim();iDim++) {
			agpDataCube.getDataIndex()[iDim] = 0;
		}

		// With centralView null, setFont() inside init() skips setTableFont(), which would
		// otherwise run before the table exists.
		this.centralView = null; // the central visualisation component (possibly the table)
		init();
		
		// generateTable() needs cornerPane and the toolbar, and init() builds both.
		generateTable(); // Creates TableSorter and priliminary table. In addition: Includes rowHeaderTable.
		this.setTableFont(); // Adjusts fonts, colours and sizes
		if (name != null) {
			this.myToolBar.add(new JLabel(this.name));
		}
		this.centralView = tablePane;
		
		calculateCluster();
		finish();
	}

	/**
	 * The function is only called when a row change is possible. Typical changes happen when
	 * 1. two rows or two row-groups are exchanged
	 * 2. a new code-selection for a row or row-group is selected
	 * 3. a combination of 1 and 2
	 */
	public void verticalUpdate() { 	
		// Rebuilds the visible rows, and the columns when empty ones are hidden, then the central
		// view for the current view type. Nothing happens while stopUpdates is set.
		if (stopUpdates) return;
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		agpDataCube.resetOldColRow();
		agpDataCube.buildVisibleRows(true);
		if (agpDataCube.isHideEmptyCols()) agpDataCube.buildVisibleCols(true);
		// The size falls back from the current size to the preferred size, then to 90% of the
		// parent's preferred size. A 1000 x 700 parent gives 900 x 630.
		Dimension oldSize = super.getSize();
		if (oldSize.width == 0) oldSize = super.getPreferredSize(); 
		if (oldSize.width == 0) {
			oldSize = this.getParent().getPreferredSize();
			oldSize.width = (int) Math.ceil(oldSize.width*0.9);
			oldSize.height = (int) Math.ceil(oldSize.height*0.9);
		}
		// setSize and pack below change the bounds, so the maximized state is saved here and
		// reapplied at the end. A veto is ignored.
		Boolean isMaximum = this.isMaximum;
		this.setCooRead(false);
		// VERTICAL_DIM + 2 is HORIZONTAL_DIM. A view is rebuilt only when there are columns;
		// without columns the central area is emptied.
		if (agpDataCube.getViewDimLen(VERTICAL_DIM + 2) > 0) {
			this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(VERTICAL_DIM, 0);
			if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) > 0) agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(VERTICAL_DIM_GROUP, 0);
			
			// The frame stays hidden while the central view is swapped, and is shown again after
			// pack().
			super.setVisible(false);
			if (isTable) {
				this.dragPane.removeAll();
				generateTable(); // table as JScrollPane added
				this.centralView = tablePane;
				this.dragPane.add(tablePane);
			    // A classification target also passes its classes to the spread, and the other
			    // views are told about the change.
			    if (isClassificationTarget()) {
			      updateSupplierName();                
			      agpDataCube.calculateStats();
			      AgpMapClasses amc = agpDataCube.getAgpMapClasses();
			      myAgpSpread.updateClassification(amc);
			      myAgpSpread.alertViewsAboutClasificationChange();                
			    }
			    getAgpHistogramWindow().setAgpMapClasses(AMC);
			    calculateCluster();
			    if (getAgpHistogramWindow() != null)
			      getAgpHistogramWindow().show(AgpDataView.this);
			  } else if (isMap) {
				  getAgpHistogramWindow().setAgpMapClasses(AMC);
				  setDrawmode(drawmode);
			  } else if (isGraph){
				  if (this.centralView != null) this.myAgpJFreeChart.getChartPanel().setPreferredSize(this.centralView.getSize());
				  this.myAgpJFreeChart.init(this);
				  this.dragPane.removeAll();
				  this.centralView = this.myAgpJFreeChart.getChartPanel();
				  getAgpHistogramWindow().setAgpMapClasses(AMC);
				  if (getAgpHistogramWindow() != null) getAgpHistogramWindow().show(AgpDataView.this);
				  this.dragPane.add(this.centralView);
			  } else if(this.isNetWorkGraph) {
				  this.dragPane.removeAll();
				  this.myAgpNetworkChart.init(this);
				  this.centralView = this.myAgpNetworkChart.getPanel();
				  this.dragPane.add(this.centralView);
			  }
			setTableFont();
			this.setPreferredSize(oldSize);
			this.setSize(oldSize);
			this.pack();
			this.setVisible(true);
		} else {
			this.dragPane.removeAll();
			this.setPreferredSize(oldSize);
			this.pack();
			this.setVisible(true);
		}
        if (isMaximum != null)
          if (isMaximum) {
            try {
              super.setMaximum(isMaximum);
            } catch (Exception e) {
            }
          }
		updateRowFindFieldSize();
		this.setCursor(Cursor.getDefaultCursor());
	}

	  
	  
	/**
	 * Passes the data of the current view as instances to the machine learning plugin and visualizes the clusters
	 */						              
	public void calculateCluster() {
	    // Views set to Not or Target, and spreads without classification data, produce no
	    // instances. Otherwise every shown row becomes one instance of the machine learning
	    // plugin.
	    if (classifyOption == AgpClassificationClasses.classifyOptions.Not) {
	      return;
	    }
	    if (classifyOption == AgpClassificationClasses.classifyOptions.Target) {
	      return;
	    }
	    if (!myAgpSpread.hasClassificationData()) {
	      return;
	    }
	    
	    int nCol = myTable.getColumnCount();
	    boolean hasColGroup = agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) > 0;
	    
	    // HORIZONTAL_DIM_GROUP + 1 is the column dimension, so this is the number of columns per
	    // group. With 4 columns per group, table column 9 belongs to group 9 / 4 = 2.
	    int nColsInGroup = agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP + 1);
	    Vector<String> cols = new Vector<String>();
	    Vector<Integer> colIndicesToSkip = new Vector<Integer>();
	    
	    String[] colNames = new String[nCol];
	    for (int iCol = 0; iCol < nCol; iCol++) {
	      String colGroupName = "";
	  
	      if (hasColGroup) 
	        colGroupName = GTH.getColumnGroupValue(iCol / nColsInGroup) + ".";
	     
	      colNames[iCol] = colGroupName + myTable.getColumnName(iCol);
	      // Bracketed parts and line breaks are stripped from the names. A column whose cleaned
	      // name was already seen is skipped, both as an attribute and for its values.
	      colNames[iCol] = colNames[iCol].replaceAll("\\[.+\\]", "");
	      colNames[iCol] = colNames[iCol].replace("\n", "");
	      if (cols.contains(colNames[iCol])) {
	        colIndicesToSkip.add(iCol);
	      } else {
	        cols.add(colNames[iCol]);
	        // With transformation each kept column gives five attributes: the value, its square,
	        // square root, inverse and log. Three distinct columns then give 3 * 5 + 1 = 16
	        // attributes, counting the class.
	        if (classifyOption == AgpClassificationClasses.classifyOptions.NumericWithTransformation) {  
	          String curColName = "SQR_" + colNames[iCol];
	          cols.add(curColName);    
	          curColName = "SQRT_" + colNames[iCol];          
	          cols.add(curColName);
	          curColName = "INV_" + colNames[iCol];
	          cols.add(curColName);
	          curColName = "LOG_" + colNames[iCol];
	          cols.add(curColName);
	          
	        }
	      }
	    }  
	    
	
	    // The class attribute is always the last one. Its name tells whether the class is numeric
	    // or nominal.
	    if (classifyOption == AgpClassificationClasses.classifyOptions.Numeric || classifyOption == AgpClassificationClasses.classifyOptions.NumericWithTransformation)
	      cols.add("Class-numeric");
	    else
	      cols.add("Class-nominal");
	     
	    int nRow = myTable.getRowCount();
	    agpMachLearn = myAgpSpread.getAgpMachLearn();
	    if (classifyOption == AgpClassificationClasses.classifyOptions.Numeric || classifyOption == AgpClassificationClasses.classifyOptions.NumericWithTransformation) 
	      agpMachLearn.setAttributes(cols, null);
	    else 
	      agpMachLearn.setAttributes(cols, myAgpSpread.getClassNames());
	       
	    agpMachLearn.iniInstances(nRow, myAgpSpread.getClassificationName());
	
	    int posClassAttr = cols.size() - 1;
	    for (int iRow = 0; iRow < nRow; iRow++) {
	      // jRow is the model row for view row iRow, and values are read from the model by that
	      // row.
	      int jRow = sorter.modelIndex(iRow);
	      // Rows without row header text are left out. Column 0 holds the row group code when row
	      // groups exist, otherwise the row code, and this text is the key for both class lookups.
	      if(rowHeaderTable.getValueAt(iRow, 0) != null){
	          String rowName = rowHeaderTable.getValueAt(iRow, 0).toString();
	        
	          String classValue = null;
	        
	          double[] atts = new double[cols.size()];
	          int jCol = 0;
	          for (int iCol = 0; iCol < nCol; iCol++) {
	            if (!colIndicesToSkip.contains(iCol)) {
	              // The second float is used when present. A NaN falls back to the first float.
	              Float f = dataModel.getSecondFloat(jRow, iCol);
	              if (Float.isNaN(f)) f = dataModel.getFirstFloat(jRow, iCol);
		          atts[jCol++] = f;
	              if (classifyOption == AgpClassificationClasses.classifyOptions.NumericWithTransformation) {
	                atts[jCol++] = f * f;
	                // Transforms that are undefined become NaN: the square root and the log for f
	                // <= 0, the inverse for f == 0.
	                atts[jCol++] = (f <= 0) ? Double.NaN : Math.sqrt(f);
	                atts[jCol++] = (f == 0) ? Double.NaN :  1 / f;
	                atts[jCol++] = (f <= 0) ? Double.NaN : Math.log(f);
	              }
	            }
	          }    
	          // A row the spread does not know gets NaN as its numeric class.
	          if (myAgpSpread.getNumericValue(rowName) != null)
	            atts[posClassAttr] = myAgpSpread.getNumericValue(rowName);
	          else
	            atts[posClassAttr] = Float.NaN;
	          
	          // Only the Nominal option sets a class label. All other options pass null.
	          if (classifyOption == AgpClassificationClasses.classifyOptions.Nominal) {
	            classValue = myAgpSpread.getClass(rowName);
	          } else { 
	            classValue = null;
	          }
	          agpMachLearn.addInstance(atts, classValue, rowName);
	      }
	    }
	    agpMachLearn.visualizeCluster();
	  }

	/**
	 * The function is called when a data-range has been changed
	 */
	public void updateData() {
		// This is the row count before rebuilding. If fewer rows remain afterwards, the map
		// coordinates are marked to be read again.
		int nReg = this.agpDataCube.getViewDimLen(VERTICAL_DIM);
		this.agpDataCube.resetOldColRow();
		this.agpDataCube.buildVisibleRows(true);
		if (this.agpDataCube.isHideEmptyCols()) this.agpDataCube.buildVisibleCols(true);
		this.agpDataCube.calculateStats();
		this.calculateCluster();
		if (nReg > this.agpDataCube.getViewDimLen(VERTICAL_DIM)) {
		    isCooRead = false;
		}    
		// The maximized state is reapplied after pack() in the chart branch. A veto is ignored.
		boolean maximized = this.isMaximum;
		if (isGraph) { 
			Dimension oldSize = super.getSize();
			if (this.centralView != null)
				myAgpJFreeChart.getChartPanel().setPreferredSize(
						centralView.getSize());
			else
				myAgpJFreeChart.getChartPanel().setPreferredSize(
						super.getSize());
			myAgpJFreeChart.init(this);
			this.centralView = myAgpJFreeChart.getChartPanel();
			this.dragPane.removeAll();
			this.dragPane.add(this.centralView);
			this.setPreferredSize(oldSize);
			this.pack();
			this.setVisible(true);
			try {
			       super.setMaximum(maximized);
			       } catch (PropertyVetoException e) {
			}
		} else if (isNetWorkGraph) {
			this.dragPane.removeAll();
			this.myAgpNetworkChart.init(this);
			this.centralView = this.myAgpNetworkChart.getPanel();
			this.dragPane.add(this.centralView);			
		} else if (isMap && this.myAgpMapPanel != null) {
			// Dimensions from 5 on are boxes. The first data dimension merged into a box may carry
			// a colour mode for the map, where -1 means none.
			for (int iDim = BOXES; iDim < agpDataCube.getNViewportDim(); iDim++) {
				if (agpDataCube.getNMerged(iDim) != 0) {
					int jDim = agpDataCube.getMerged(iDim, 0);
					if (agpDataCube.hasColorMode(jDim)) {
						int index = agpDataCube.getDataIndex()[jDim];
						int mode = agpDataCube.getColorMode(index);
						if (mode != -1)
							getAgpMapClasses().putInt("ColorMode", mode);
					}
				}
			}
			// The map zooms to full extent only when coordinates were loaded here, so an existing
			// zoom survives ordinary data changes.
			boolean loadedCoords = false;
			if (!this.isCooRead()) {
				this.myAgpMapPanel.openCoord();
				loadedCoords = true;
			}
			this.myAgpMapPanel.setBi(null);
			// If the coordinates are still not read, the panel data is not updated.
			if (this.isCooRead()) {
				this.myAgpMapPanel.updateData();
			}
			if (loadedCoords)
				this.myAgpMapPanel.zoom(AgpDataView.FULL_EXTENT);
		}
		if (this.getAgpHistogramWindow() != null)
			getAgpHistogramWindow().show(AgpDataView.this);
		this.repaint();
	}

	/**
	 * The function is called when a new column group or new columns are received
	 */
	protected void horizontalUpdate() {
	// Called after columns or column groups change. Columns are always rebuilt; rows only when
	// their visibility depends on the columns.
	if(stopUpdates) return;
	this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	agpDataCube.resetOldColRow();
	for (int iDim = BOXES; iDim < agpDataCube.getNViewportDim(); iDim++) {
		if (agpDataCube.getNMerged(iDim) != 0) { 
			if (agpDataCube.hasColorMode(agpDataCube.getMerged(iDim, 0))) {
				int mode = agpDataCube.getColorMode(agpDataCube.getDataIndex()[agpDataCube.getMerged(iDim, 0)]);
				if (mode != -1)
					this.getAgpMapClasses().putInt("ColorMode", mode);
			}
		}
	}
	// New columns can change which rows are empty or outliers, so rows are rebuilt in those two
	// modes only.
	if (agpDataCube.isOnlyShowOutliers() || agpDataCube.isHideEmptyRows()) agpDataCube.buildVisibleRows(true);
	agpDataCube.buildVisibleCols(true);
	agpDataCube.calculateStats();
	if (this.myAgpMapPanel != null && isMap) {
		this.myAgpMapPanel.redraw();
		// With empty rows hidden, the set of shown regions may change. The coordinates are then
		// marked to be read again instead of only updating the map data.
		if (agpDataCube.isHideEmptyRows()) this.setCooRead(false);
		else if (this.myAgpMapPanel != null)
			this.myAgpMapPanel.updateData();
		} 
		else if (this.isGraph) {
			 myAgpJFreeChart.getChartPanel().setPreferredSize(
					centralView.getSize());
			myAgpJFreeChart.init(this);
			this.dragPane.removeAll();
			this.centralView = myAgpJFreeChart.getChartPanel();
			this.dragPane.add(this.centralView);
		}
		else if(this.isNetWorkGraph) {
			this.dragPane.removeAll();
			this.myAgpNetworkChart.init(this);
			this.centralView = this.myAgpNetworkChart.getPanel();
			this.dragPane.add(this.centralView);			
		}
		
		// VERTICAL_DIM_GROUP + 2 is HORIZONTAL_DIM_GROUP. With column groups the whole table is
		// rebuilt through verticalUpdate(); otherwise the existing table only gets a structure
		// change and new cell sizes.
		if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP + 2) != 0) {
		verticalUpdate();
		} else if (this.agpDataCube.getViewDimLen(VERTICAL_DIM + 2) > 0) { 
		// rows and row groups remain the same
			Dimension oldSize = super.getSize();
			// Rows are unchanged, so the existing table is refreshed in place.
			this.sorter.fireTableStructureChanged();
			setCellSize();
			if (this.isTable) {
			this.dragPane.add(tablePane);
			}
			else if (this.myAgpMapPanel != null) {
			this.myAgpMapPanel.setBi(null);
			this.myAgpMapPanel.repaint();
			}
			this.setPreferredSize(oldSize);
			this.pack();
			this.setVisible(true);
			} 
			else {
			this.dragPane.removeAll();
			this.pack();
			this.setVisible(true);
			}
			calculateCluster();
		if (getAgpHistogramWindow() != null) 
			getAgpHistogramWindow().show(AgpDataView.this);
		this.setCursor(Cursor.getDefaultCursor());
		repaint();
		}

	/**
	 * This function resotores the first column and first row when a new column or a new row is selected
	 */
	protected void restoreOldUpperLeftCorner() {
		if(!isTable) return;
		int iRow, iViewDim;
		double x = 0, y = 0;
		int[] pos = new int[4];
		for (iViewDim = 0; iViewDim < 4; iViewDim++) {
			// Position of each stored code in its table dimension, or -1 where that code is no
			// longer shown.
			pos[iViewDim] = agpDataCube.findCodeSelPos(iViewDim, oldCode[iViewDim]);
		}
		// When neither the row group nor the row is found, each code is tried in the other
		// dimension, which finds them after rows and row groups were exchanged. Columns get the
		// same treatment below.
		if (pos[1] == -1 && pos[0] == -1) pos[1] = agpDataCube.findCodeSelPos(1, oldCode[0]);
		if (pos[1] == -1 && pos[0] == -1) pos[0] = agpDataCube.findCodeSelPos(0, oldCode[1]);
		if (pos[3] == -1 && pos[2] == -1) pos[3] = agpDataCube.findCodeSelPos(3, oldCode[2]);
		if (pos[3] == -1 && pos[2] == -1) pos[2] = agpDataCube.findCodeSelPos(2, oldCode[3]);
		if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0 && pos[0] != -1) {
			// With row groups the table row is group * rows per group + row. Group 3 with 4 rows
			// per group and row 1 gives row 13. A missing row counts as the first row of its
			// group.
			iRow = pos[0] * this.agpDataCube.getViewDimLen(VERTICAL_DIM) + Math.max(0, pos[1]);
			y = this.rowHeaderTable.getCellRect(iRow, 0, true).getY();
		} else if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) == 0 && pos[1] != -1) {
			y = this.rowHeaderTable.getCellRect(pos[1], 0, true).getY();
		}
		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0 && pos[2] != -1) {
			// Columns are computed the same way, using the columns per group.
			int iCol = pos[2] * this.agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP + 1) + Math.max(0, pos[3]);
			x = this.myTable.getCellRect(0, iCol, true).getX();
		} else if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) == 0 && pos[3] != -1) {
			x = this.myTable.getCellRect(0, pos[3], true).getX();
		}
		// A coordinate left at 0 scrolls to the top or left edge.
		Point p = new Point(0, 0);
		p.setLocation(x, y);
		tablePane.getViewport().setViewPosition(p);
	}
	/**
	 * Stores the first visible column and row (e.g. when navigating to a new table)
	 */
	protected void storeOldUpperLeftCorner() {
		if(!isTable) return;
		// Nothing is stored while there are no columns.
		if(agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP + 1) == 0) return; 
		Point p = tablePane.getViewport().getViewPosition();
		int col = myTable.columnAtPoint(p);
		if (col != myTable.getColumnCount()) {
			// A first column that is only partly visible is skipped in favour of the next one.
			if (this.myTable.getCellRect(0, col, true).getX() != p.getX()) {
				col++;
			}
	    }
		Rectangle r = this.myTable.getCellRect(0, col, true);
		double cellWidth = r.getWidth();
	    // With column groups the width of a whole group is checked, not a single column.
	    if (this.agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) cellWidth = cellWidth * this.agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP + 1);
		// If the column or group would end past the visible width, the previous column is kept.
		// The width of the horizontal scroll bar stands for the visible width.
		if (r.getX() + cellWidth > p.getX() + this.tablePane.getHorizontalScrollBar().getSize().getWidth() || r.getX() + cellWidth > p.getX() + this.tablePane.getHorizontalScrollBar().getSize().getWidth()) {
		    if (col != 0) col--;
		}
		firstTableIndex[HORIZONTAL_DIM_GROUP + 1] = col;
		// rowAtPoint gives -1 outside the rows, so the row is clamped to 0.
		int row = Math.max(0, this.myTable.rowAtPoint(p));
		firstTableIndex[VERTICAL_DIM] = row;
		if ((agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0)) {
			// Split into group and column within the group. With 4 columns per group, column 9 is
			// group 2, column 1.
			int colGroup = col / this.agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP + 1);
			oldCode[HORIZONTAL_DIM_GROUP] = agpDataCube.getCodeSel(HORIZONTAL_DIM_GROUP, colGroup);
			firstTableIndex[HORIZONTAL_DIM_GROUP] = colGroup;
			col = col % this.agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP + 1);
			firstTableIndex[HORIZONTAL_DIM_GROUP + 1] = col;
			oldCode[HORIZONTAL_DIM_GROUP + 1] = agpDataCube.getCodeSel(HORIZONTAL_DIM_GROUP + 1, col);
		} else {
			firstTableIndex[HORIZONTAL_DIM_GROUP] = 0;
			oldCode[HORIZONTAL_DIM_GROUP] = null;
			oldCode[HORIZONTAL_DIM_GROUP + 1] = myTable.getColumnName(col);
		}
		if ((agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0)) {
			if (this.agpDataCube.getViewDimLen(VERTICAL_DIM) > 0) {
					// Rows are split the same way, using the rows per group.
					firstTableIndex[VERTICAL_DIM_GROUP] = row / this.agpDataCube.getViewDimLen(VERTICAL_DIM);
					oldCode[VERTICAL_DIM_GROUP] = (String) (rowHeaderTable.getValueAt(row, 0));
					firstTableIndex[VERTICAL_DIM] = (row % this.agpDataCube.getViewDimLen(VERTICAL_DIM));
					oldCode[VERTICAL_DIM] = (String) (rowHeaderTable.getValueAt(row, 1));
		 	}
		} else {
			firstTableIndex[VERTICAL_DIM_GROUP] = 0;
			oldCode[VERTICAL_DIM_GROUP] = null;
			oldCode[VERTICAL_DIM] = (String) (rowHeaderTable.getValueAt(row, 0));
		}
	}

	/**
	 * Restricts the row and/or column selection of the view to the cells selected in the table
	 * @param selectRows Select rows if true
	 * @param selectCols Select columns if true
	 */
	public void setSelectionFromTableSelection(boolean selectRows, boolean selectCols) {
		// Acts only in table mode with at least one selected column. Otherwise the selection stays
		// as it is.
		if (this.drawmode.equals("Table") && myTable.getSelectedColumns().length != 0) {
			if (selectRows) {
				ArrayList<Integer> selRows = agpDataCube.getSelItems()[1];
				ArrayList<Integer> newSelection = new ArrayList<Integer>();
				int[] selectedRows = myTable.getSelectedRows();
				int nRows = agpDataCube.getViewDimLen(VERTICAL_DIM);
				for (int iRow = 0; iRow < selectedRows.length; iRow++) {
					// The row list repeats once per row group, so the modulo gives the position in
					// the row list. With 4 rows per group, rows 1 and 5 both give position 1,
					// which is kept once.
					int jRow = selectedRows[iRow] % nRows;
					// When the cube has an item selection, positions are mapped to the selected
					// item indices. Otherwise the position itself is the index.
					if (selRows != null) {
						if (!newSelection.contains(selRows.get(jRow)))
							newSelection.add(selRows.get(jRow));
					} else {
						if (!newSelection.contains(jRow))
							newSelection.add(jRow);
					}
				}
				agpDataCube.setSelItems(newSelection, 1);
			}
			if (selectCols) {
				ArrayList<Integer> selCols = agpDataCube.getSelItems()[3];
				ArrayList<Integer> newSelection = new ArrayList<Integer>();
				int[] selectedColumns = myTable.getSelectedColumns();
				int nCols = agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP + 1);
				for (int iCol = 0; iCol < selectedColumns.length; iCol++) {
					int jCol = selectedColumns[iCol] % nCols;
					if (selCols != null) {
						if (!newSelection.contains(selCols.get(jCol)))
							newSelection.add(selCols.get(jCol));
					} else {
						if (!newSelection.contains(jCol))
							newSelection.add(jCol);
					}
				}
				agpDataCube.setSelItems(newSelection, 3);
			}
			// View lengths are recomputed and the view is redrawn with the new selection.
			agpDataCube.computeViewDimLens();
			setDrawmode(drawmode);
		} else {
			return;
		}
	}

	/**
	 * Copy table to system clipboard
	 * @param selected Copy only the selected cells if true, the whole table otherwise
	 */
	public void copyToClipBoard(boolean selected) {
		boolean hasColGroup = agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) > 0;
		int nColsInGroup = agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP + 1);
		int[] dataIndex = this.agpDataCube.getDataIndex();
		// The data indices are saved here and written back after a full-table copy, before
		// updateData() redraws.
		int[] curIndex = new int[dataIndex.length];
		for (int iDim = 0; iDim < dataIndex.length; iDim++)
			curIndex[iDim] = dataIndex[iDim];
		// The whole table is copied when asked, outside table mode, or when no cell is selected.
		if (!selected || !this.drawmode.equals("Table") || myTable.getSelectedColumns().length == 0) {
			(new AgpCopySelectedCellsToClipboard(this)).copyToClipBoard();
			for (int iDim = 0; iDim < dataIndex.length; iDim++) {
				dataIndex[iDim] = curIndex[iDim];
			}
			updateData();
		} else {
			// Tab-separated text with one line per table row. The capacity only sets the initial
			// buffer size.
			StringBuffer b = new StringBuffer(64000);
			int[] selectedRows = myTable.getSelectedRows();
			int[] selectedColumns = myTable.getSelectedColumns();
			b.append("\t"); // PLace holder for column of row names
			for (int iCol = 0; iCol < selectedColumns.length; iCol++) { // Output of COLUMN NAMES INCL. groups!
				int selCol = selectedColumns[iCol];
				String colGroupName = "";
				// Column names get a "group." prefix when column groups exist. Line breaks become
				// spaces so each table row stays on one text line.
				if (hasColGroup)
					colGroupName = GTH.getColumnGroupValue(
							selCol / nColsInGroup).toString()
							.replaceAll("\n", " ")
							+ ".";
				b.append(colGroupName
						+ GTH.getColumnModel().getColumn(selCol)
								.getHeaderValue().toString()
								.replaceAll("\n", " ")
						+ "\t");
			}
			b.append("\n");
			for (int iRow = 0; iRow < selectedRows.length; iRow++) {
				// With row groups the row name is written as "group.row".
				if (this.rowMergeModel.getColumnCount() == 1) {
					b.append(this.rowMergeModel.getValueAt( // Output of ROW NAMES
															// INCL. groups!
									selectedRows[iRow], 0).toString()
							.replaceAll("\n", " ") + "\t");
				} else {
					b.append(this.rowMergeModel.getValueAt(selectedRows[iRow],
							0).toString().replaceAll("\n", " ")
							+ "."
							+ this.rowMergeModel.getValueAt(selectedRows[iRow],
									1).toString().replaceAll("\n", " ")
							+ "\t");
				}
				for (int iCol = 0; iCol < selectedColumns.length; iCol++) {
					b.append(dataModel.getStringValueAt(selectedRows[iRow],
							selectedColumns[iCol]).replaceAll("\n", " ")
							+ "\t");
				}
				b.append("\n");
			}

			StringSelection myContent = new StringSelection(b.toString());
			Toolkit myToolkit = Toolkit.getDefaultToolkit();
			Clipboard myClipboard = myToolkit.getSystemClipboard();
			myClipboard.setContents(myContent, myContent);
		}
	}

	/**
	 * 
	 * @return the object to print/export the spreadsheet
	 */
	protected AgpDataViewExportToFile getprintSpreadSheet() {
		return new AgpDataViewExportToFile(this);
	}

	/**
	 * Set size of table cells
	 */
	private void setCellSize() {
		if (myTable.getColumnCount() <= 0) return;
		// Width is the larger of the column code width + 6 and the group code width + 6 shared by
		// the columns of the group. Codes of 50 px, a 300 px group and 4 columns per group give
		// max(56, 306 / 4 = 76) = 76 px.
		int columnWidth = Math.max(this.codeWidth[HORIZONTAL_DIM] + 6, (int) Math.ceil(this.codeWidth[HORIZONTAL_DIM_GROUP] + 6)/(Math.max(1, agpDataCube.getViewDimLen(HORIZONTAL_DIM))));
		TableColumnModel tM = myTable.getColumnModel();
		for (int iCol = 0; iCol < tM.getColumnCount(); iCol++) {
			TableColumn curColumn = tM.getColumn(iCol);
			curColumn.setPreferredWidth(columnWidth);
		}
		AgpCellRenderer GTHRenderer = new AgpCellRenderer(this);
		// Header height is at least 40 px. rowHeight 15, 2 code lines and a 12 pt font give 15 *
		// 1.1 * 2 + 2 + 6 + 12 = 53.
		Dimension d = new Dimension(columnWidth - 6, Math
				.max(40, (int) (this.rowHeight * 1.1
						* Math.max(1, this.codeLines[HORIZONTAL_DIM]) + 2 + this.rowHeight * 0.4
						+ compFont.getSize())));
		GTHRenderer.setDimension(HORIZONTAL_DIM);
		GTHRenderer.setPreferredSize(d);
		this.GTH.setColumnModel(tM);
		this.GTH.setDefaultRenderer(GTHRenderer);
		this.myTable.getTableHeader().setDefaultRenderer(GTHRenderer);
		sorter.setTableHeader(this.myTable.getTableHeader());
		// Data cells use the same formula with 0.8 instead of 0.4 row heights of padding, and are
		// at least 50 px high.
		sorter.cellsSetPreferredSize(new Dimension(columnWidth, (int) Math.max(50, this.rowHeight * 1.1
				* Math.max(1, this.codeLines[HORIZONTAL_DIM]) + 2 + this.rowHeight
				* 0.8 + compFont.getSize())));
		Dimension d1 = d;
		if (agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP ) > 0) {
			// A group header is as wide as its own code or as all its columns' codes, whichever is
			// wider. Lines = max(2, ceil(group width * group lines * 1.2 / w) + 1): a 300 px,
			// one-line group over w = 400 gives ceil(0.9) + 1 = 2.
			int w = Math.max(this.codeWidth[HORIZONTAL_DIM_GROUP] + 2, codeWidth[HORIZONTAL_DIM] * agpDataCube.getViewDimLen(HORIZONTAL_DIM));
			int nLines = (int) Math.max(2, Math
					.ceil(this.getCodeWidth()[HORIZONTAL_DIM_GROUP] * this.codeLines[HORIZONTAL_DIM_GROUP] * 1.2 / w) + 1); 
			d1 = new Dimension(w, (int) (this.rowHeight * 1.1 * nLines + 2));
		}
		GTHRenderer.setPreferredGroupSize(d1);
		// Only a GroupableTableHeaderUI takes the grouped size.
		if (this.GTH.getUI() instanceof GroupableTableHeaderUI)
			((GroupableTableHeaderUI) this.GTH.getUI()).setGroupedPreferredSize(d1);
	}
	  
	/**
	 * @return the JTable showing the data of this view
	 * Only to be used when View is visible as table!
	 */
	public AgpJTable getMyTable() {
		return this.myTable;
	}
	
	/**
	 * @return the TableSorter used for the current view				
	 * Only when the View is visible as table!!!
	 */
	public TableSorter getSorter() {
		return sorter;
	}
	/**
	 * Keeps the pdf link
	 */
	private String pdf = "";
	
	/**
	 * @param content XMLContent to be shown in documentation window
	 */
	public void setPdf(String content) {
		// Line breaks become spaces. content must not be null, and the toolbar must already exist.
		this.pdf = content.replace('\n', ' ').trim();
		myToolBar.setPdfLink(this.pdf);
	}
		
	/** 
	 * Changes the internal Frames title and updates the tilte of the auxialiary windows
	 * @see javax.swing.JInternalFrame#setTitle(java.lang.String)
	 */
	public void setTitle(String title) {
		this.title = title;
		BasicInternalFrameTitlePane myNorthPane = (BasicInternalFrameTitlePane) ((BasicInternalFrameUI) this.getUI()).getNorthPane();
		// The title pane is bold, using compFont when it is set.
		if (myNorthPane != null) if (this.compFont != null) {
			myNorthPane.setFont(compFont.deriveFont(Font.BOLD));
		} else {
		   myNorthPane.setFont(myNorthPane.getFont().deriveFont(Font.BOLD));
		}
		if (agpHistogramWindow != null)
			agpHistogramWindow.setTitle("Histogram for : " + title);
		if (agpMapRegionWindow != null)
			agpMapRegionWindow.setTitle("Info window : " + title);
		if (myToolBar != null) {
			myToolBar.setName(title);
		}
	    // In editable cubes each call also puts a title label and a separator at the start of the
	    // toolbar.
	    if (isEditable()) {
	      if (myToolBar != null) {
	        JLabel jl = new JLabel(title);
	        jl.setFont(compFont.deriveFont(Font.BOLD));
	        myToolBar.add(jl, 0);
	        myToolBar.add(new JSeparator(), 1);
	      }
	    }
		myAgpSpread.rebuildWindowsMenu(); // Updates title in Window menu
	}
	
	/**
	 * Is this view in agoMode?
	 */
	boolean AgoMode = false;

    /**
     * The toolbar of this view
     */
    protected AgpToolBar myToolBar;

    /**
     * The (optional) toolbar for selection of outer viewport dims
     */
    protected AgpToolBar myToolBarSel;
	
	/**
	 * Set agoMode for this view
	 * @param agoMode True, if AgoMode should be used for this view
	 */
	public void setAgoMode(boolean agoMode) {
		this.AgoMode = agoMode;
	}
	
    /**
     * if false no toolbar is added to this window (standard True)
     */
    private boolean hasToolBar = true;

    /**
     * The corresponding spread
     */
    protected AgpSpread myAgpSpread;

    /**
     * The corresponding applet (may be null)
     */
    public Applet myApplet; 

    /**
     * the dialog containing all view options (e.g. rounding)
     */    
    private AgpDataViewOptionDLG myOptionDLG;
    
    /**
     * the dialog containing all statistics used in this view
     */
    private AgpDataViewStatsDLG myStatsDLG;

    /**
     * The instance of the machine learning plugin. Can be used for classification and clustering.
     */
    private AgpMachLearn agpMachLearn;

	/**
	 * the colors used in this spreadsheet
	 */
	private AgpColors myAgpColors = new AgpColors();

	/**
	 * The panel holding the central view (table, chart, map)
	 */
	JPanel dragPane;
	
	/**
	 * @return the size of the JPanel containing the view (table, chart, map).
	 */
	public Dimension getDragPaneSize() {
		return this.dragPane.getSize(); 
	}
	
	/**
	 * @return the graphics of the JPanel containing the actual view (table, chart, map).
	 */
	public Graphics getDragPaneGraphics() {
		return this.dragPane.getGraphics(); 
	}
	
	/**
	 * Panel holding the toolbars
	 */
	private JPanel framePane;
	
	/**
	 * Panel describing the current comparison
	 */
	private JPanel compTextField = new JPanel();
	
	/**
	 *List of all available tables for this spreadsheet (grouped by theme)
	 */
	private JPopupMenu tableMenu;
	
	/**
	 * the view Tyes available.
	 */
	private JPopupMenu viewMenu;
	
	/**
	 * The JComp showing the view selection
	 */
	private JButton tableButton = null;
	private JButton tableLeftButton = null;
	private JButton tableRightButton = null;
	
	/**
	 * The JComp showing the viewtype selection
	 */
	private JButton viewTypeButton = new JButton();
	
	/**
	 * The timer driving the animation
	 */
	private Timer AnimationTimer;
	
	private JComponent AnimationStartButton;
	private JComponent AnimationStopButton;
	private JTextField AnimationText;
	private JSlider AnimationSlider;
	
	/**
	 * The font used in the whole spreadsheet and in all sub-components
	 */
	Font compFont;
	
	/**
	 * The button for zooming the map to full extent
	 */
	private JComponent FullExtentButton;
	/**
	 * The button opening the classification dialog
	 */
	private JComponent ClassifyButton;
	/**
	 * The button to create a zoomed mapview
	 */
	private JComponent ZoomInButton;
	/**
	 * The button used for pivoting the table
	 */
	private JComponent pivotButton;
	/**
	 * The button used for printing the mapview
	 */
	private JComponent printButton;
	/**
	 * The button used for zooming out mapview
	 */
	private JComponent ZoomOutButton;
	private JComponent InfoButton;
	private JComponent GraphicsButton;
	private JComponent DragButton;
	
	/**
	 * The button to jump backward in the list of views
	 */
	private JComponent backButton = null;
	
	/**
	 * The button to jump forward in the list of views
	 */
	private JComponent forwardButton = null;
	
	/**
	 * The panel with the view type selection
	 */
	private JPanel viewSelectionPanel = null;
	
	/**
	 * The cursor to use when zooming in
	 */
	public Cursor zoomInCursor;
	
	/**
	 * The cursor when zooming out
	 */
	public Cursor zoomOutCursor;
	
	/**
	 * The cursor used to show info-windows in a map
	 */
	public Cursor infoCursor;	
	/**
	 * The boxes available for dragging elements of the view-dimensions (in the toolbar)
	 */
	private JComponent[] myBoxes = null;
	
	/**
	 * The current position of the animated viewDim
	 */
	private int AnimationPosition = 0;
	
	/** 
	 * The view in the center of the window.
	 */
	private JComponent centralView;

	/**
	 * Available view-types
	 */
	public static final String[] viewTypes = { "Table", "Line chart",
			"Bar chart", "Area chart", "Waterfall chart", "Spider chart", "Pie chart", "Box & Whisker", "Histogram",
			"Scatter plots", "Map", "Flowmap", "Piemap", "Barchartmap", "Markov chart", "HeatMap", "Deviation","Network" };

	/**
	 * All available viewDims
	 */
	public static final int VERTICAL_DIM_GROUP = 0;
	public static final int VERTICAL_DIM = 1;
	public static final int HORIZONTAL_DIM_GROUP = 2;
	public static final int HORIZONTAL_DIM = 3;
	public static final int ANIMATION = 4;
	/**
	 * Viewport dimensions from BOXES on are toolbar boxes. oldCode and firstTableIndex use only
	 * the four table dimensions 0 to 3.
	 */
	public static final int BOXES = 5;
	/**
	 * The map zoom modes
	 */
	public static final int FULL_EXTENT = 0;
	public static final int ZOOM_IN = 1;
	public static final int ZOOM_OUT = 2;
	public static final int INFO = 3;
	public static final int DRAG = 4;
	
	/**
	 * Current View-type
	 */
	protected String drawmode = "Table";
	
	/**
	 * The name of the current table
	 */
	protected String curTableName = "";
	
	private boolean useDefPivot = true;
	
	/**
	 * Array containing the names of data-dimensions (and animations)
	 */
	protected String[] ViewportTexts;

	/**
	 * Number of fraction digits to show
	 */
	private int fractionDigits = 2;
	
	/**
	 * Index of the decimal separator setting
	 */
	private int iSep = 0;
	
	private AgpDecimalFormat DF = new AgpDecimalFormat();
	
	/**
	 * The width (in pixels) and number of lines of the codes per view dimension
	 */
	private int[] codeWidth;
	private int[] codeLines;
	
	/**
	 * Width in pixels of the widest formatted value.
	 */
	public int numberWidth;

	/**
	 * Number of characters of the widest formatted value
	 */
	private int numberChars;

	/**
	 * Height of one text line in pixels
	 */
	public int rowHeight;
	
	/**
	 * Number of integer digits assumed for the default cell width
	 */
	private int nDigits = 9;
	
	/**
	 * Number of available boxes (animation excluded)
	 */
	private int nBoxes = 0;
	
	/**
	 * The current Mappanel
	 */
	private AgpMapPanel myAgpMapPanel = null;
	
	/**
	 * The current graph (may be bar-chart, line-chart...)
	 */
	private AgpJFreeChart myAgpJFreeChart = null;
	
	/**
	 * The current Network-Graph
	 */
	private AgpNetworkChart myAgpNetworkChart = null;
	
	
    /**
	* auxillary JPanel for making the corner above the rows of a table
	*/
	protected JPanel cornerPane = null;
    
	/**
	 * Name of the XMLTable currently shown
	 */
    private String curXMLTable = "";
    
    /**
	 * History of the XML tables shown
	 */
    protected Stack<String> lastXMLTable = new Stack<String>();
    
	/**
	* used if we don't know yet if a new table is empty
	*/
    static final int TABLE_NOT_CHECKED = -1;
	
	/**
	 * used if the table was checked and is empty
	 */
	static final int TABLE_EMPTY = 0;

	/**
	 * used if the table was checked and is not empty 
	 */
    public static final int TABLE_NOT_EMPTY = 1;
    
	/**
	 * keeps list of XMLTableStates (not empty, empty or not checked)
	 */
	public int[] XMLTableState = null;
	
	/**
	 * If true, the fixed row height ViewOptions_Row_Hight[1] is used
	 */
	protected Boolean ViewOpt_KeepRowHight = false;

	/**
	 * datastructure containig column widths (0=columnwidth of data columns, 1=columnwidth of merge row columns)
	 */
	protected int[] ViewOptions_Row_width = new int[9]; 
	
	/**
	 * datastructure containing minimum row height (0=minimum height without fix row hight, 1= fix row hight)
	 */
	protected int[] ViewOptions_Row_Hight = new int[2];

    protected TimerTask task = null; 

	/**
	 * Releases the map panel
	 */
	public void finalize() {
		// Passes the call on to the map panel when one exists.
		if (this.myAgpMapPanel != null) myAgpMapPanel.finalize();
	}

    /**
     * The position of the view in the desktop
     */
    private int viewPos = 0; 
    
    /**
     * Changes the position of this view in title
     * @param viewPos Position of the view in the desktop pane
     */
    public void setViewPos(int viewPos) {
        this.viewPos = viewPos;
		// Everything from the first "[" on is replaced, so "Spread [0]" with viewPos 3 becomes
		// "Spread [3]". A "[" inside the spread title is cut off along with the rest. The title
		// must already contain "[", otherwise substring throws; the constructor sets " [0]" before
		// calling this.
		int index = title.indexOf("[");
		title = title.substring(0, index) + "[" + viewPos + "]";
		setTitle(title);
    }
    
    
	public String getLastOptionFileName() {
		return lastOptionFileName;
	}

	private String lastOptionFileName = "Default.opt";
	
	public void setLastOptionFileName(String lastOptionFileName) {
		this.lastOptionFileName = lastOptionFileName;
	}
	
	/** 
	 * store Settings for Keeping row hight per view
	 * @param viewOpt_KeepRowHight
	 */
	protected void setViewOpt_KeepRowHight(Boolean viewOpt_KeepRowHight) {
		ViewOpt_KeepRowHight = viewOpt_KeepRowHight;
	}

	/**
	 * store Settings of column width for this view
	 * @param dim row merge or data
	 * @param value width
	 */
	protected void setViewOptions_Row_width(int dim, int value) {
		ViewOptions_Row_width[dim] = value;
	}

	/**
	 * store Settings of row heights for this view
	 * @param i level
	 * @param newHeight to be set
	 */
	protected void setViewOptions_Row_Hight(int i, int newHeight) {
		ViewOptions_Row_Hight[i] = newHeight;
	}

	/**
	 * reset XML Table array and set all states to not checked
	 */
	public void setXMLTablesDefUnchecked() {
		AgpXMLTablesDef xmlTablesDef = agpDataCube.getAgpXMLTablesDef();
		AgpXMLTableDef[] xmlTables;
		if (xmlTablesDef != null) {
			xmlTables = xmlTablesDef.getXMLTables();
			if (xmlTables != null) {
				XMLTableState = new int[xmlTables.length];
				for (int i = 0; i < xmlTables.length; i++) {
					XMLTableState[i] = TABLE_NOT_CHECKED;
				}
				return;
			}
		}
	}

	/**
	 * Creates a view of a data cube
	 * @param cube the AgpDataCube of the view
	 * @param anApplet the Applet (may be null)
	 * @param owner the spread owning this view
	 * @param font Font settings
	 * @param hasToolbar Should a toolbar be added?
	 */
    public AgpDataView(AgpDataCube cube, Applet anApplet, AgpSpread owner, Font font, boolean hasToolbar) {
        this.compFont = font;
        this.agpDataCube = cube;
        this.ViewOptions_Row_width[0] = 200;
        this.ViewOptions_Row_width[1] = 100;
        
        this.ViewOptions_Row_Hight[0] = 0;
        this.ViewOptions_Row_Hight[1] = 20;
        this.myAgpSpread = owner;
        // setViewPos below needs a "[" in the title, so the title gets " [0]" first.
        this.setTitle(owner.getTitle() + " [" + 0 + "]");
        // A new view's position is the number of views already in the spread.
        this.setViewPos(myAgpSpread.getMyViews().size()); // Sets view position in history of views from left to right (from old to new)
        this.setBackground(AgpGUIColors.creme); 
		this.addInternalFrameListener(this);
        this.setAgpDataCube(cube);
		this.myApplet = anApplet;
        // At least 5 entries, so the five fixed labels below fit even when the cube has fewer
        // viewport dimensions.
        this.ViewportTexts = new String[Math.max(5, this.agpDataCube.getNViewportDim())];
        this.agpDataViewHelperFunctions = new AgpDataViewHelperFunctions(this);
		this.ViewportTexts[0] = new String("Table row groups");
		this.ViewportTexts[1] = new String("Table rows");
		this.ViewportTexts[2] = new String("Table column groups");
		this.ViewportTexts[3] = new String("Table columns");
		this.ViewportTexts[4] = new String("Animation");
        // Boxes are numbered from 1: viewport dimension 5 is "Box (1)" and 6 is "Box (2)".
        for (int iDim = BOXES; iDim < this.agpDataCube.getNViewportDim(); iDim++) {
            this.ViewportTexts[iDim] = new String("Box (" + (iDim - BOXES + 1) + ")");
        }
        final int[] codeWidth = new int[this.agpDataCube.getNViewportDim()];
        for (int i = 0; i < codeWidth.length; i++) {
            codeWidth[i] = 0;
        }
        this.setCodeWidth(codeWidth);
        this.setCodeLines(new int[this.agpDataCube.getNViewportDim()]);
        this.myOptionDLG = new AgpDataViewOptionDLG(myAgpSpread.getFrame(), this);
        myOptionDLG.setFont(compFont);
        this.myStatsDLG = new AgpDataViewStatsDLG(myAgpSpread.getFrame(), this);
        DecimalFormatSymbols FDS = this.getDF().getDecimalFormatSymbols();
        // The decimal separator starts as '.' whatever the default locale gives. setISepSymbol can
        // change it later.
        FDS.setDecimalSeparator('.');
        this.getDF().setDecimalFormatSymbols(FDS);
        // With a grouping size of 30, a grouping separator could appear only after 30 integer
        // digits.
        this.getDF().setGroupingSize(30);
        if (this.agpDataCube.getAgpGUIInterface() != null) {
        	this.lastOptionFileName = this.agpDataCube.getAgpGUIInterface().getProperty("modelDir") + "/persSettings/default.opt";
        }
        
        
        // Construct popup-menu common for all views
        MouseListener popupListener = new PopupListener();
        addMouseListener(popupListener);
        this.popupMenu = new JPopupMenu();
        addGeneralPopupMenuItem(this.popupMenu);
  		JMenuItem mitem;
  		
        mitem = new JMenuItem("Classify");
		mitem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				classify();
			}
		});
		this.popupMenu.add(mitem);
		
  		mitem = new JMenuItem("Classify current view by machine learning");
		mitem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAsClassificationTarget();
			}
		});
		this.popupMenu.add(mitem);

		mitem = new JMenuItem("Statistics ..");
		mitem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				defStats();
			}
		});
		this.popupMenu.add(mitem);
        
  		mitem = new JMenuItem("Copy region info to clipboard");
		mitem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyRegionWindowToClipboard();
			}
		});
		this.popupMenu.add(mitem);
  		 
		mitem = new JMenuItem("Full extent");
		mitem.addActionListener(this);
		this.popupMenu.add(mitem);
		
		mitem = new JMenuItem("Zoom in");
		mitem.addActionListener(this);
		this.popupMenu.add(mitem);
		
		mitem = new JMenuItem("Zoom out");
		mitem.addActionListener(this);
		this.popupMenu.add(mitem);
		
		mitem = new JMenuItem("Drag");
		mitem.addActionListener(this);
		this.popupMenu.add(mitem);
		
		mitem = new JMenuItem("Info cursor");
		mitem.addActionListener(this);
		this.popupMenu.add(mitem);
		
		mitem = new JMenuItem("Apply zom to all windows");
		mitem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isMap) {
					for (AgpDataView View: myAgpSpread.getMyViews()) {
						if (View instanceof AgpDataView) {
							if (View.isMap) {
								View.myAgpMapPanel.setZoomWindow(myAgpMapPanel);
							}
						}
					}
				}
			}
		});
		this.popupMenu.add(mitem);
		
        // XMLTableState must exist before constructor() runs, because afterMergeDialog() reads it
        // while building the table menu.
        this.setXMLTablesDefUnchecked();
        constructor(owner, font, hasToolbar);
    }
  	  
	class PopupListener extends MouseAdapter {
		/**
		 * Both press and release are checked because isPopupTrigger() is true on press on some
		 * platforms and on release on others.
		 */
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		private void showPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

    /**
     * The general popup-menu
     */
    private JPopupMenu popupMenu;
	
	/**
	 * closes the layer and kills all popups associated with it.
	 * @see javax.swing.JInternalFrame#dispose()
	 */
	public void dispose() {
		if (this.agpHistogramWindow != null) {
			this.myAgpSpread.remove(this.agpHistogramWindow);
			this.agpHistogramWindow.dispose();
		}
		if (this.agpMapRegionWindow != null) {
			this.myAgpSpread.remove(this.agpMapRegionWindow);
			this.agpMapRegionWindow.dispose();
		}
		// A floating toolbar is docked back into the frame before the frame is disposed.
		if (this.myToolBar != null) {
			BasicToolBarUI UI = (BasicToolBarUI) this.myToolBar.getUI();
			Boolean isFloating = UI.isFloating();
			if (isFloating)
				UI.setFloating(false, null);
		}
		this.myAgpSpread.remove(this);
		myAgpSpread.repaint();
		super.dispose();
	}
	  
	 
	/**
	 * Repaints the view and hides the toolbar panel while the toolbar is floating
	 * @see javax.swing.JInternalFrame#repaint()
	 */
	public void repaint() {
	    super.repaint();
		// framePane and myToolBar are created together in afterMergeDialog(), so myToolBar is set
		// whenever framePane is.
		if (this.framePane != null) {
			BasicToolBarUI UI = (BasicToolBarUI) this.myToolBar.getUI();
			// While the toolbar floats, its panel is hidden so it leaves no empty strip.
			this.framePane.setVisible(!UI.isFloating());
		}
	}
	
	/**
	 * The first index of the currently shown view
	 */
	private int[] firstTableIndex = new int[4];

	/**
	 * auxillary field to search row names
	 */
	private JTextField rowFindField;

	/**
	 * auxillary field to search column names
	 */
	private JTextField colFindField;
	  
	 
	  
	/**
	 * @return a textual description of the comparison dimensions
	 */
	public String getCompText() {
		if (agpDataCube.getCompareMode() == 0) return "";
		String content;
		// Compare modes: 1 and 4 are percentage, 3 and 6 relation, 2 and 5 absolute difference, 9
		// both. Any other non-zero mode is labelled GTAP.
		if (agpDataCube.getCompareMode() == 4 || agpDataCube.getCompareMode() == 1) {
			content = "Percentage diff. to \n";
		} else if (agpDataCube.getCompareMode() == 6  || agpDataCube.getCompareMode() == 3) {
			content = "In relation to \n";
		} else if (agpDataCube.getCompareMode() == 2 || agpDataCube.getCompareMode() == 5) {
			content = "Absolute diff. to \n";
		} else if (agpDataCube.getCompareMode() == 9) {
			content = "Absolute and percent. diff. to \n";
		} else {
			content = "GTAP diff. to \n";
		}
		for (int dim : agpDataCube.getCompareDim()) {
			content = content + agpDataCube.getTextDataDim(dim) + " ";
		}
		// getCompareDim() and getCompareItems() run in parallel: item i belongs to dimension i.
		for (int i = 0; i < agpDataCube.getCompareDim().length; i++) {
			content = content + agpDataCube.getCodeDataDim(agpDataCube.getCompareDim()[i], agpDataCube.getCompareItems()[i]) + "\n";
		}
		return content;
	}

	  /**
	 * Shows the comparison settings of the current view.
	 */
	protected void updateCompTextField() {
		JPanel JP = this.compTextField;
		JP.setBackground(new Color(0xDCEBFA));
		JP.setLayout(new GridLayout(3, 1, 0, 0));
		JP.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		// The panel is emptied first, so with compare mode 0 it stays empty.
		JP.removeAll();
		if (agpDataCube.getCompareMode() == 0) return;
		String content = "";
		// A positive threshold is shown before the mode text.
		if (agpDataCube.getCompareThreshold() > 0) {
			content = content + "Hide <= " + agpDataCube.getCompareThreshold() + ", ";
		}
		
		if (agpDataCube.getCompareMode() == 4 || agpDataCube.getCompareMode() == 1) {
			content = content + "Percentage diff. to";
		} else if (agpDataCube.getCompareMode() == 6  || agpDataCube.getCompareMode() == 3) {
			content = content + "In relation to";
		} else if (agpDataCube.getCompareMode() == 2 || agpDataCube.getCompareMode() == 5) {
			content = content + "Absolute diff. to";
		} else if (agpDataCube.getCompareMode() == 9) {
			content = content + "Absolute and percent. diff. to";
		} else {
			content = content + "GTAP diff. to";
		}
		
		JLabel label = new JLabel(content);
		content = "";
		for (int dim : agpDataCube.getCompareDim()) {
			content = content + agpDataCube.getTextDataDim(dim) + " ";
		}
		AgpJLabel label2 = new AgpJLabel(content);
		content = "";
		for (int i = 0; i < agpDataCube.getCompareDim().length; i++) {
			content = content + agpDataCube.getCodeDataDim(agpDataCube.getCompareDim()[i], agpDataCube.getCompareItems()[i]) + " ";
		}
		AgpJLabel label3 = new AgpJLabel(content);
		JP.add(label);
		JP.add(label2);
		JP.add(label3);
		if (this.compTextField!= null) this.compTextField.setPreferredSize(this.compTextField.getMinimumSize());
	}

	/**
	 * Switch to the following/last table in the alternative views. Which table is in next or last position is defined by the position in the list of tablenames
	 * @param up Loads the next table if true, the previous table otherwise
	 */
	public void setNextTable(boolean up) {
		boolean found = false;
		String[] tableNames = this.agpDataCube.getAgpXMLTablesDef().getTableNames();
		int iTable = this.agpDataCube.getAgpXMLTablesDef().getTablePos(getCurXMLTable());
		// Walks the table list in the given direction, wrapping around at both ends. Unchecked
		// tables are tried once and marked not empty or empty, and the first non-empty table is
		// loaded. The current table is reached last, so with one non-empty table that table is
		// reloaded.
		int nTried = 0;
		while (!found && nTried++ < tableNames.length) {
			if (up) {
				iTable++;
				if  (iTable >= tableNames.length) iTable = 0;
			} else {
				iTable--;
				if (iTable < 0) iTable = tableNames.length - 1;
			}
			if (this.XMLTableState[iTable] == TABLE_NOT_CHECKED) {
				// With true the table is only tried, and the result is stored as the table's
				// state.
				if (this.agpDataViewHelperFunctions.setXMLTable(tableNames[iTable], true)) {
					this.XMLTableState[iTable] = TABLE_NOT_EMPTY;
				} else {
					this.XMLTableState[iTable] = TABLE_EMPTY;
				}	
			}
			if (this.XMLTableState[iTable] == TABLE_NOT_EMPTY) {
				found = true;
				this.agpDataViewHelperFunctions.setXMLTable(this.agpDataCube.getAgpXMLTablesDef().getTableName(iTable), false);
			}
		}
	}

	/**
	 * Rebuilds the toolbars, selection boxes and the table corner after the pivot has changed
	 */
	public void afterMergeDialog() {
		// Called after every pivot. Replaces framePane and the toolbars, rebuilds the selection
		// boxes and cornerPane, and recomputes dimension lengths and fonts.
		this.agpDataCube.resetOldColRow();
		if (this.framePane != null) {
			this.myOwnPanel.remove(framePane);
		}
		framePane = new JPanel();
		framePane.setLayout(new BorderLayout());
		framePane.setForeground(new Color(0x000066));
		framePane.setBackground(AgpGUIColors.creme);
		// Floating toolbars are docked before they are replaced. The floating state of the main
		// toolbar is restored at the end.
		boolean isFloating = false;
		if (this.myToolBar != null) {
			BasicToolBarUI UI = (BasicToolBarUI) this.myToolBar.getUI();
			isFloating = UI.isFloating();
			if (isFloating)
				UI.setFloating(false, null);
		}
        boolean isFloatingSel = false;
        if (this.myToolBarSel != null) {
            BasicToolBarUI UI = (BasicToolBarUI) this.myToolBarSel.getUI();
            isFloatingSel = UI.isFloating();
            if (isFloatingSel)
                UI.setFloating(false, null);
        }
		this.myToolBar = new AgpToolBar(myApplet, this, "Toolbar " + this.getTitle());
		this.myToolBar.setBackground(new Color(0xDCEBFA));
		this.myToolBar.setForeground(new Color(0x000066));
		this.myToolBar.setAlignmentY(JToolBar.TOP_ALIGNMENT);
		this.myToolBar.setToolTipText("Toolbar " + this.getTitle());
		this.myToolBar.setFont(compFont);
        this.myToolBar.setFloatable(true);
        this.myToolBar.setPdfLink(pdf);
        // Editable views keep the toolbar docked.
        if (this.isEditable()) {
          this.myToolBar.setFloatable(false);
        }
	    AgpCapriIniFile agpIniFile = null;
	    if (agpDataCube.getAgpGUIInterface() != null) {
	    	agpIniFile = agpDataCube.getAgpGUIInterface().getAgpCapriIniFile();
	    }
        // Ini switches count only when set to exactly "ON". A missing ini file or key leaves them
        // off.
        boolean secondToolBar = false;
        if (agpIniFile != null && agpIniFile.getProperty("secondToolBar") != null) {
            String setting = agpIniFile.getProperty("secondToolBar");
            secondToolBar = setting.equals("ON");
        }
        // minimalToolBar
        if (agpIniFile != null && agpIniFile.getProperty("minimalToolBar") != null) {
            String setting = agpIniFile.getProperty("minimalToolBar");
            this.minimalToolBar = setting.equals("ON");
        }
        
        
        boolean secondToolBarSeparate = false;
        if (agpIniFile != null && agpIniFile.getProperty("secondtoolBarSeparate") != null) {
            String setting = agpIniFile.getProperty("secondtoolBarSeparate");
            secondToolBarSeparate = setting.equals("ON");
        }
        
        if (secondToolBar) {
            this.myToolBarSel = new AgpToolBar(myApplet, this, "Toolbar " + this.getTitle());
            this.myToolBarSel.setBackground(new Color(0xDCEBFA));
            this.myToolBarSel.setForeground(new Color(0x000066));
            this.myToolBarSel.setAlignmentY(JToolBar.TOP_ALIGNMENT);
            this.myToolBarSel.setToolTipText("Toolbar " + this.getTitle());
            this.myToolBarSel.setFont(compFont);
            this.myToolBarSel.setFloatable(true);
            this.myToolBarSel.setPdfLink(pdf);
        } else {
            // Without a second toolbar both fields refer to the same toolbar, so the boxes go into
            // the main one. Later checks use equals to detect this case.
            this.myToolBarSel = this.myToolBar;
        }
		if (this.agpDataCube.getAgpXMLTablesDef() != null && this.hasToolBar) {
			buildTableSelectionButton(this.myToolBar);
			if (this.myToolBar.equals(this.myToolBarSel)) this.myToolBar.add(new JToolBar.Separator());
		}
		// createBoxes() sets every data index back to 0 and recomputes the view lengths.
		this.agpDataCube.setUpEvalDims();
		this.createBoxes();
		if (secondToolBar && !secondToolBarSeparate) this.myToolBar.add(this.myToolBarSel);
		if (this.agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) {
			agpDataViewHelperFunctions.createBox(VERTICAL_DIM_GROUP);
		}
		if (agpDataCube.getNMerged(VERTICAL_DIM) != 0) {
			agpDataViewHelperFunctions.createBox(VERTICAL_DIM);
		}
		if (this.AnimationTimer != null) this.AnimationTimer.stop();
		if (agpDataCube.getNMerged(ANIMATION) != 0) {
			this.AnimationStartButton = this.myToolBar.addButton("start", true);
			this.AnimationStopButton = this.myToolBar.addButton("stop", false);
			this.AnimationText = new JTextField(agpDataCube.getCode(ANIMATION, 0));
			this.AnimationText.setBackground(Color.white);
			this.AnimationText
					.setDisabledTextColor(Color.BLUE);
			this.AnimationText.setFont(getFont().deriveFont(Font.BOLD));
			// The animation runs over every element of its dimension, not only a selection.
			agpDataCube
					.setViewDimLen(
							ANIMATION, agpDataCube
									.getFullLengthOfViewDim(ANIMATION));
			int ww = getMaxCodeLen(ANIMATION);
			this.AnimationText.setPreferredSize(
					new Dimension(ww,
							this.AnimationText.getPreferredSize().height));
			this.AnimationText.setMinimumSize(new Dimension(
					ww, this.AnimationText.getMinimumSize().height));
			this.AnimationText.setEnabled(false);
			JComponent SelectButton = agpDataViewHelperFunctions.createBox(ANIMATION);
			((JButton) SelectButton).setIcon(myToolBar
					.loadImageIcon("select"));
			myToolBar.add(SelectButton);
			// The slider runs from 0 to 4 seconds and starts at 1. The timer delay is value * 1000
			// ms, so 0 gives no delay.
			this.AnimationSlider = new JSlider(0, 4, 1);
			this.AnimationSlider.setMajorTickSpacing(1);
			this.AnimationSlider.setPaintTicks(true);
			this.AnimationSlider.setPaintLabels(true);
			this.AnimationSlider.setPreferredSize(new Dimension(80, 50));
			this.AnimationSlider
					.setToolTipText("Sets update speed of animation in seconds");
			this.AnimationSlider.setOrientation(JSlider.HORIZONTAL);
			this.AnimationSlider.addChangeListener(this);
			myToolBar.add(this.AnimationSlider);
			myToolBar.add(this.AnimationText);
			this.AnimationTimer = new Timer(this.AnimationSlider
				.getValue() * 1000, new AnimationListener());
			agpDataCube.setIndex(ANIMATION, 0);
		}

		updateCompTextField();
		myToolBar.add(compTextField);
		myToolBar.add(new JToolBar.Separator());
		if (this.hasToolBar) {
			if (myApplet == null && !this.minimalToolBar) {
				JComponent copyButton = this.myToolBar.addButton("copy", true);
				HelpSystem.registerHelp(copyButton, "jars//GGIG_user_guide.pdf#Clipboard export");
				JComponent exportButton = this.myToolBar.addButton("export", true);
				HelpSystem.registerHelp(exportButton, "jars//GGIG_user_guide.pdf#Export to file");
			}

			printButton = this.myToolBar.addButton("print", true);
			if (this.minimalToolBar) this.printButton.setVisible(false);
			if (!this.minimalToolBar) {
				JComponent customizeButton = this.myToolBar.addButton("customize", true);
				HelpSystem.registerHelp(customizeButton, "jars//GGIG_user_guide.pdf#Changing view options: fonts, number formatting and rounding, hiding empty cells, comparisons");
				pivotButton = myToolBar.addButton("pivot", true, this);
				this.pivotButton.setVisible(true);
				HelpSystem.registerHelp(pivotButton, "jars//GGIG_user_guide.pdf#Manually changing the pivot");
			}
			ClassifyButton = myToolBar.addButton("Classify", true);
			ClassifyButton.setVisible(false);
			HelpSystem.registerHelp(ClassifyButton, "jars//GGIG_user_guide.pdf#Working with maps");
			FullExtentButton = myToolBar.addButton("Full extent", true);
			FullExtentButton.setVisible(false);
			HelpSystem.registerHelp(FullExtentButton, "jars//GGIG_user_guide.pdf#Zooming in and out and navigating in the map");
			ZoomInButton = myToolBar.addButton("Zoom in", true);
			ZoomInButton.setVisible(false);
			HelpSystem.registerHelp(ZoomInButton, "jars//GGIG_user_guide.pdf#Zooming in and out and navigating in the map");
			ZoomOutButton = myToolBar.addButton("Zoom out", true);
			ZoomOutButton.setVisible(false);
			HelpSystem.registerHelp(ZoomOutButton, "jars//GGIG_user_guide.pdf#Zooming in and out and navigating in the map");
			DragButton = myToolBar.addButton("Drag", true);
			DragButton.setVisible(false);
			HelpSystem.registerHelp(DragButton, "jars//GGIG_user_guide.pdf#Zooming in and out and navigating in the map");
			InfoButton = myToolBar.addButton("Info", true);
			InfoButton.setVisible(false);
			HelpSystem.registerHelp(InfoButton, "jars//GGIG_user_guide.pdf#Getting data for specific polygons");
			GraphicsButton = myToolBar.addButton("Graphics", true);
			GraphicsButton.setVisible(false);
			HelpSystem.registerHelp(GraphicsButton, "jars//GGIG_user_guide.pdf#Working with graphics");
			// If creating a cursor fails, the error is logged and the remaining cursors stay as
			// they were.
			try {
	                /* Use an icon to create a custom cursor */
				infoCursor = getToolkit().createCustomCursor(
						this.myToolBar.loadImage("info"), new Point(18, 7), "info");
				zoomInCursor = getToolkit().createCustomCursor(
						this.myToolBar.loadImage("Zoom in"), new Point(16, 12), "zoom in cursor");
				zoomOutCursor = getToolkit().createCustomCursor(
						this.myToolBar.loadImage("Zoom out"), new Point(16, 12), "zoom out cursor");
			} catch (Exception exc) {
				exc.printStackTrace();
				System.out.println("exception from createCustomCursor = " + exc);
			}
			
			if (!this.minimalToolBar) this.myToolBar.add(new JToolBar.Separator());
			// The view type selection appears only for cube type 0 with the full toolbar.
			if (agpDataCube.getType() == 0 && !this.minimalToolBar) {
				myToolBar.add(buildViewSelectionPanel());
			}
		}
		if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM_GROUP);
		}
		if (agpDataCube.getNMerged(HORIZONTAL_DIM) != 0) {
			agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM);
		}
		// Lengths must be current before setFont(), which sizes codes and cells from them. Visible
		// rows and columns are not rebuilt while stopUpdates is set.
		this.agpDataCube.calculateDimLens();
	    if ((this.agpDataCube.isHideEmptyRows() || this.agpDataCube.isOnlyShowOutliers()) && !this.stopUpdates) this.agpDataCube.buildVisibleRows(false);
        if (this.agpDataCube.isHideEmptyCols() && !this.stopUpdates) this.agpDataCube.buildVisibleCols(false);		
		this.agpDataCube.computeViewDimLens();
		
		this.setFont();
		this.cornerPane = new JPanel(); 
		this.cornerPane.setBackground(this.myAgpColors.getTableHeaderBackground());
	    this.cornerPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// The grid is filled row by row: an empty cell, then the column group box (or the column
		// box with its find field), then the row side, and the column box when column groups
		// exist. Without any groups an empty panel completes the grid.
		this.cornerPane.setLayout(new GridLayout(2, 2, 0, 0));
	    this.cornerPane.addComponentListener(new ComponentListener() {
	    	public void componentResized( ComponentEvent e ) {
	    		updateRowFindFieldSize();
	    	}
	    	public void componentMoved( ComponentEvent e ) { }
	    	public void componentShown( ComponentEvent e ) { }
	    	public void componentHidden( ComponentEvent e ) { }
	    });
		HelpSystem.registerHelp(cornerPane, "jars//GGIG_user_guide.pdf#Working with tables");
		JPanel JP = new JPanel();
		JP.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		JP.setBackground(this.myAgpColors.getTableHeaderBackground());
		JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JPanel jp = new JPanel();
		jp.setBackground(this.myAgpColors.getTableHeaderBackground());
		this.cornerPane.add(jp);
		JP.add(new JPanel());
		JP = new JPanel();
		JP.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		JP.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		JP.setBackground(this.myAgpColors.getTableHeaderBackground());
		if (this.agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			JP.add(agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM_GROUP));
		} else {
			// Find fields appear only for a direction without groups, as addColFindField and
			// addRowFindField check.
			this.addColFindField(JP);
			JP.add(agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM));
		}
		this.cornerPane.add(JP);
		if (agpDataCube.getNMerged(VERTICAL_DIM_GROUP) != 0) {
			this.cornerPane.add(agpDataViewHelperFunctions.createBox(VERTICAL_DIM_GROUP));
			JP = new JPanel();
			JP.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			JP.setBackground(this.myAgpColors.getTableHeaderBackground());
			JP.add(agpDataViewHelperFunctions.createBox(VERTICAL_DIM),
					BorderLayout.SOUTH);
			this.addRowFindField(JP);
			this.cornerPane.add(JP);
			if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
				JP = new JPanel();
				JP.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
				JP.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
				JP.setBackground(this.myAgpColors.getTableHeaderBackground());
				this.addColFindField(JP);
				JP.add(agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM));
				this.cornerPane.add(JP);
			}
		} else {
			JP = new JPanel();
			JP.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			JP.setBackground(this.myAgpColors.getTableHeaderBackground());
			JP.add(agpDataViewHelperFunctions.createBox(VERTICAL_DIM),
					BorderLayout.SOUTH);
			this.addRowFindField(JP);
			this.cornerPane.add(JP);
			if (agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
				JP = new JPanel();
				JP.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
				JP.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
				JP.setBackground(this.myAgpColors.getTableHeaderBackground());
				this.addColFindField(JP);
				JP.add(agpDataViewHelperFunctions.createBox(HORIZONTAL_DIM));
				this.cornerPane.add(JP);
			}
		}
		JP = new JPanel();
		JP.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		JP.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JP.setBackground(this.myAgpColors.getTableHeaderBackground());
		if (this.agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) == 0
				&& this.agpDataCube.getNMerged(VERTICAL_DIM_GROUP) == 0)
			this.cornerPane.add(JP);
        
        if (secondToolBarSeparate && secondToolBar) {
            JP = new JPanel();
            JP.setLayout(new BoxLayout(JP, BoxLayout.PAGE_AXIS));
            JP.setBackground(this.myAgpColors.getTableHeaderBackground());
            JP.add(this.myToolBar);
            JP.add(this.myToolBarSel);
            this.framePane.add(JP, BorderLayout.PAGE_START);
        } else {
            this.framePane.add(this.myToolBar, BorderLayout.PAGE_START);
        }
		this.myOwnPanel.add(framePane, BorderLayout.NORTH);
        updateRowFindFieldSize();
		BasicToolBarUI UI = (BasicToolBarUI) this.myToolBar.getUI();
		// The new toolbar floats again, placed above the frame by its own height.
		if (isFloating) { // restore the floating state of the old toolbar
			Point p = getLocationOnScreen();
			p.y -= this.myToolBar.getPreferredSize().height;
			UI.setFloatingLocation(p.x, p.y);
			UI.setFloating(true, p);
		}
	}

	/**
	 * enters a field to search column names into the given panel
	 * @param jp
	 */
    private void addColFindField(JPanel jp) {
        if (this.agpDataCube.getNMerged(HORIZONTAL_DIM_GROUP) == 0) { // allow to jump to a column with the searchname by keypress
        	this.colFindField = new JTextField(3);
        	this.colFindField.setHorizontalAlignment(JTextField.RIGHT);
            this.colFindField.addKeyListener(new KeyAdapter() {
              @Override
            public void keyReleased(KeyEvent keyEvent) {
                super.keyReleased(keyEvent);
                String toSearch = colFindField.getText().trim();
                // The vertical position is saved and restored, so the search only scrolls
                // sideways. An unknown code scrolls back to the first column.
                int value = tablePane.getVerticalScrollBar().getValue();
                int pos = agpDataCube.findFirstPosOfColumnCode(toSearch);
                Rectangle r = null;
                if (pos != -1) {
                  r = myTable.getCellRect(0, pos, true);
                } else {
                    r = new Rectangle();
                }
          	  	myTable.scrollRectToVisible(r);
          	  	tablePane.getVerticalScrollBar().setValue(value);
              }
            });
            jp.add(this.colFindField);
        }
    }

	/**
	 * enters a field to search row names into the given panel
	 * @param jp
	 */
    private void addRowFindField(JPanel jp) {
        if (this.agpDataCube.getNMerged(VERTICAL_DIM_GROUP) == 0) { // allow to jump to a row with the searchname by keypress
        	this.rowFindField = new JTextField(3);
        	this.rowFindField.setHorizontalAlignment(JTextField.RIGHT);
            this.rowFindField.addKeyListener(new KeyAdapter() {
              @Override
			public void keyReleased(KeyEvent keyEvent) {
                super.keyReleased(keyEvent);
                String toSearch = rowFindField.getText().trim();
                int pos = agpDataCube.findFirstPosOfRowCode(toSearch);
                int value = tablePane.getHorizontalScrollBar().getValue();
                Rectangle r = null;
                if (pos != -1) {
                  // The model row is converted to its row in the sorted view before its cell is
                  // located.
                  pos = sorter.getModelToView(pos);
                  r = rowHeaderTable.getCellRect(pos, 0, true);
                } else {
                    r = new Rectangle();
                }
                // As in jumpToAggreg, a 1 px wide rectangle as tall as the scroll bar brings the
                // row to the top, and the horizontal position is kept.
                r.setSize(1, (int) tablePane.getVerticalScrollBar().getSize().getHeight());
          	  	myTable.scrollRectToVisible(r);
          	  	tablePane.getHorizontalScrollBar().setValue(value);
              }
            });
            jp.add(this.rowFindField);
        }
    }
    
    /**
     * helper method to adapt the width of the search fields to the corner pane
     */
    private void updateRowFindFieldSize() {
    	if (this.cornerPane == null) return; // (item lists still not loaded)
        Dimension d = cornerPane.getSize();
        // Before layout the size is 0, so the preferred size is used.
        if (d.height == 0) {
        	d = cornerPane.getPreferredSize();
        }
        FontMetrics fm = this.getFontMetrics(this.getFont());
        // Half the corner width less 36 px, counted in widths of 'm' plus 10%. A 300 px corner
        // with a 10 px 'm' gives (150 - 36) / 11 = 10 columns. The result is at least 1.
        int nCols = (int) Math.max(1, Math.floor(((d.width / 2) - 36) / (fm.charWidth('m')* 1.1)));
        if (this.rowFindField != null)  this.rowFindField.setColumns(nCols);
        if (this.colFindField != null)  this.colFindField.setColumns(nCols);
    }

	/**
	 * Adds buttons for table selection to the toolbar
	 * @param myToolBar the toolbar to add the buttons to
	 * @return the button opening the table menu
	 */
	
	private Component buildTableSelectionButton(AgpToolBar myToolBar) {
		// The menu and the buttons are built only once. Later calls add the existing buttons to
		// the new toolbar.
		if (this.tableButton == null) {
			ActionListener tableActionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String newTable = e.getActionCommand();
					// "No table" selects the empty table name.
					if (newTable.equals("No table"))
						newTable = "";
					AgpCapriIniFile agpIniFile = agpDataCube.getAgpGUIInterface().getAgpCapriIniFile();
					agpDataViewHelperFunctions.setXMLTable(newTable, false, agpIniFile); // never new view
				}
			};
			String[] tableNames = this.agpDataCube.getAgpXMLTablesDef().getTableNames();
			ArrayList<String> allThemes = this.agpDataCube.getAgpXMLTablesDef()
					.getThemes();
			
			AgpCapriIniFile agpIniFile = this.agpDataCube.getAgpGUIInterface().getAgpCapriIniFile();
			this.tableMenu = new JPopupMenu();
			this.tableMenu.setBorderPainted(true);
			this.tableMenu.setFont(this.compFont);
			for (int iTheme = 0; iTheme < allThemes.size(); iTheme++) {
				String curTheme = allThemes.get(iTheme);
				
				JMenu themeMenu = new JMenu(curTheme);
				themeMenu.setFont(this.compFont);

				boolean firstOfTheme = true;
				ArrayList<String> subThemes = this.agpDataCube.getAgpXMLTablesDef().getSubThemes(curTheme); 
				
				if (subThemes != null) {
					for (int iSubTheme = 0; iSubTheme < subThemes.size(); iSubTheme++) { 
						String curSubTheme = subThemes.get(iSubTheme);
						
						JMenu subThemeMenu = new JMenu(curSubTheme); // only added if at least one table is in it
						subThemeMenu.setFont(this.compFont);

						boolean firstOfSubTheme = true;

						// Each table is matched by theme and sub-theme. Unchecked tables are tried
						// once here, and only non-empty ones get a menu item.
						for (int iTable = 0; iTable < tableNames.length; iTable++) { // create possible menu 
			                if (this.agpDataCube.getAgpXMLTablesDef().get(iTable, "theme").equals(curTheme) && this.agpDataCube.getAgpXMLTablesDef().get(iTable, "subTheme").equals(curSubTheme)) {
			                	
			    				if (this.XMLTableState[iTable] == TABLE_NOT_CHECKED) {
			    					if (this.agpDataViewHelperFunctions.setXMLTable(tableNames[iTable], true, agpIniFile)) {
			    						this.XMLTableState[iTable] = TABLE_NOT_EMPTY;
			    					} else {
			    						this.XMLTableState[iTable] = TABLE_EMPTY;
			    					}
			    				}
			    				if (this.XMLTableState[iTable] == TABLE_NOT_EMPTY) {  // empty table never is part of the tablelist
									// Theme and sub-theme menus are added together with their
									// first non-empty table, so no empty menus appear. A table
									// with an empty sub-theme goes straight into the theme menu.
									if (firstOfTheme) {
										this.tableMenu.add(themeMenu);
										firstOfTheme = false;
									}
									if (firstOfSubTheme && !curSubTheme.isEmpty()) {
										themeMenu.add(subThemeMenu);
										firstOfSubTheme = false;					
									}
			        				final JMenuItem JI = new JMenuItem(tableNames[iTable]);
			        				JI.setFont(this.compFont);
			        				JI.addActionListener(tableActionListener);
			        				if (curSubTheme.isEmpty())					
			        					themeMenu.add(JI);
			        				else
			        					subThemeMenu.add(JI);
			    				}
			                }
						}
					}
				}
			}
			if (this.myApplet == null) { // there is none in an applet
				JMenuItem JI = new JMenuItem("No table");
				JI.setFont(this.compFont);
				this.tableMenu.add(JI);
				JI.addActionListener(tableActionListener);
			}
			this.agpDataCube.setEmpty(false);
			
			this.tableLeftButton = new JButton();
			myToolBar.setImage(this.tableLeftButton, "left");
			this.tableLeftButton.setFont(this.compFont);
			this.tableLeftButton.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
			this.tableLeftButton.setAlignmentY(JCheckBox.CENTER_ALIGNMENT);
			this.tableLeftButton.setToolTipText("Load next table from views");
			this.tableLeftButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			this.tableLeftButton.setMargin(new Insets(0, 0, 0, 0));
			this.tableLeftButton.setPreferredSize(new Dimension(13,32));
			this.tableLeftButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setNextTable(false);
				}
			});
			HelpSystem.registerHelp(tableLeftButton, "jars//GGIG_user_guide.pdf#Navigating through views");

			this.tableButton = new JButton();
			myToolBar.setImage(this.tableButton, "view");
			this.tableButton.setFont(this.compFont);
			this.tableButton.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
			this.tableButton.setAlignmentY(JCheckBox.CENTER_ALIGNMENT);
			this.tableButton.setToolTipText("Open menu of available views");
			this.tableButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			this.tableButton.setMargin(new Insets(0, 0, 0, 0));
			this.tableButton.setPreferredSize(new Dimension(32, 32));
			HelpSystem.registerHelp(tableButton, "jars//GGIG_user_guide.pdf#View selection");
			this.tableButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					tableMenu.show(tableButton, 2, 2);
				}
			});

			this.tableRightButton = new JButton();
			myToolBar.setImage(this.tableRightButton, "right");
			this.tableRightButton.setFont(this.compFont);
			this.tableRightButton.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
			this.tableRightButton.setAlignmentY(JCheckBox.CENTER_ALIGNMENT);
			this.tableRightButton.setToolTipText("Load next table from views");
			this.tableRightButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			this.tableRightButton.setMargin(new Insets(0, 0, 0, 0));
			this.tableRightButton.setPreferredSize(new Dimension(13,32));
			this.tableRightButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setNextTable(true);
				}
			});
			HelpSystem.registerHelp(tableRightButton, "jars//GGIG_user_guide.pdf#Navigating through views");

		}
		myToolBar.add(buildBackButton(), true);
		myToolBar.add(this.tableLeftButton, true);
		myToolBar.add(this.tableButton, true);
		myToolBar.add(this.tableRightButton, true);
		myToolBar.add(buildForwardButton(), true);
		return this.tableButton;
	}
	
	/**
	 * Position in lastXMLTable used by the back and forward buttons.
	 */
	private int lastTablePos = 0;
	/**
	 *  Builds a button which allows to jump to the last tables
	 * @return
	 */
	private Component buildBackButton() {
		if (this.backButton == null) {
			JButton Button = new JButton();
			myToolBar.setImage(Button, "left_gray");
			Button.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
			Button.setAlignmentY(JCheckBox.CENTER_ALIGNMENT);
			HelpSystem.registerHelp(Button, "jars//GGIG_user_guide.pdf#Navigating through views");
			Button.setMargin(new Insets(0, 0, 0, 0));
			Button
					.setPreferredSize(new Dimension(13, 32));
			Button.setBorder(null);
			Button.setToolTipText("jump to last selected table");
			Button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String lastTable = null;
					// lastTablePos is a position in lastXMLTable. Back raises it only while it
					// stays at most size - 2; forward lowers it, never below 0.
					if (lastTablePos >= lastXMLTable.size() - 2) return;
					lastTablePos++;
					lastTable = lastXMLTable.get(lastTablePos);
					if (lastTable != null) {
						// Null or empty entries are not loaded.
						if (!lastTable.isEmpty()) {
							agpDataViewHelperFunctions.setXMLTable(lastTable, false, false);
						}
					}
				}
			});
			this.backButton = Button;
		}
		return this.backButton;
	}

	/**
	 *  Builds a button which allows to jump forward in the list of tables
	 * @return
	 */
	private Component buildForwardButton() {
		if (this.forwardButton == null) {
			final JButton Button = new JButton();
			myToolBar.setImage(Button, "right_gray");
			Button.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
			Button.setAlignmentY(JCheckBox.CENTER_ALIGNMENT);
			Button.setMargin(new Insets(0, 0, 0, 0));
			Button
					.setPreferredSize(new Dimension(13, 32));
			Button.setBorder(null);
			HelpSystem.registerHelp(Button, "jars//GGIG_user_guide.pdf#Navigating through views");
			Button.setToolTipText("jump foward in list of selected tables");
			Button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String lastTable = null;
					if (lastTablePos > 0) {
						lastTablePos--;
						lastTable = lastXMLTable.get(lastTablePos);
						if (lastTable != null) {
							if (!lastTable.isEmpty()) {
								agpDataViewHelperFunctions.setXMLTable(lastTable, false, false);
							}
						}
					}
				}
			});
			this.forwardButton = Button;
		}
		return this.forwardButton;
	}

	
	protected JComboBox<String> viewComboB;

	/**
	 * Builds the panel with the view type selection
	 */
	private JPanel buildViewSelectionPanel() {
		// The panel is built once and reused by every toolbar rebuild.
		if (this.viewSelectionPanel == null) {
			JPanel curPanel = new JPanel(new GridLayout(2, 1, 0,0));
			curPanel.setBackground(new Color(0xDCEBFA));
			curPanel.setForeground(new Color(0x000066));
			curPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			JLabel curLabel = new JLabel("View type");
			curLabel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
			curLabel.setBackground(Color.white);
			curLabel.setForeground(Color.black);
			curLabel.setFont(this.compFont);
			curPanel.add(curLabel);
			this.viewTypeButton.setMargin(new Insets(0, 5, 0, 5));
			HelpSystem.registerHelp(viewTypeButton, "jars//GGIG_user_guide.pdf#Selection of the view type");
			curPanel.add(this.viewTypeButton);
			this.viewTypeButton.setBackground(Color.white);
			this.viewTypeButton.setText(this.drawmode);
			this.viewTypeButton.setFont(this.compFont);
			ActionListener viewActionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String drawMode = e.getActionCommand();
					viewTypeButton.setText(drawMode);
					setDrawmode(drawMode);
				}
		    };
		    this.viewMenu = new JPopupMenu();
		    this.viewMenu.setBorderPainted(true);
		    this.viewMenu.setFont(this.compFont);
			for (String curView : viewTypes) {
				JMenuItem JI = new JMenuItem(curView);
				JI.addActionListener(viewActionListener);   
				JI.setFont(this.compFont);
				this.viewMenu.add(JI);
			}
			this.viewTypeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					viewMenu.show(viewTypeButton, 2, 2);
				}
			});
			Dimension d = curPanel.getPreferredSize();
			// The width is capped at 60 px.
			d.width = Math.min(d.width, 60);
			curPanel.setMaximumSize(d);
			this.viewSelectionPanel = curPanel;
		}
		return this.viewSelectionPanel;
	}


	/**
	 *  Dialog to filter the selections; allows to define selection on selection  
	 * @param myDim 
	 */
	public void setFilterSels(Object[] Sels, int myDim) {
		new AgpFilterSels(this, Sels, myDim);
	}

	public void init() {
	
			// Views start in table mode.
			this.drawmode = "Table";
			this.dragPane = new JPanel(new BorderLayout());
			this.dragPane.setOpaque(false);
			// Fraction digits are set before afterMergeDialog(), whose setFont() formats sample
			// numbers.
			this.getDF().setMinimumFractionDigits(this.getFractionDigits());
			this.getDF().setMaximumFractionDigits(this.getFractionDigits());
	        afterMergeDialog();
	        this.add(myOwnPanel, BorderLayout.CENTER);
	}


	/**
	 * Copies the region window information to system clipboard (does nothing yet)
	 */
	
	public void copyRegionWindowToClipboard() {}

	/** 
	 * Sets the coordinate file used for maps 
	 * @param s 
	 */
	public void setCooFile(String s) { 		
		this.cooFile = s;
		this.oriCooFile = s;
	}

    /**
     * Returns coordinate file of coordinate points 
     */
    
    public String getCooFile() {
        return cooFile;
    }

	/**
	 * Finishes creating the adds the View to the Desktop  
	 */
	public void finish() {

		// tableButton exists only when the cube has XML tables and a toolbar. The current table is
		// then loaded unless the spread prevents it.
		if (tableButton != null) {
			if (!this.myAgpSpread.isPreventZeroTable()) {
				AgpCapriIniFile agpIniFile = this.agpDataCube.getAgpGUIInterface().getAgpCapriIniFile();
				agpDataViewHelperFunctions.setXMLTable(this.curTableName, false, agpIniFile); // never new view
			}
		}
		if (this.centralView != null)
			this.dragPane.add(BorderLayout.CENTER, this.centralView);
		this.myOwnPanel.add(this.dragPane, BorderLayout.CENTER);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		Dimension mySize;
		// An owner narrower than 50 px is treated as not yet laid out, so its preferred size is
		// used.
		if (myAgpSpread.getOwner().getSize().width < 50) {
			mySize = myAgpSpread.getOwner().getPreferredSize();
		} else {
			mySize = myAgpSpread.getOwner().getSize();
		}
		this.setPreferredSize(mySize);
		this.pack();
		this.setVisible(true);
		this.toFront();
		this.requestFocusInWindow(); // All major initialisation has been made in afterMergeDialog
	}

	  

	/**
	 * Opens the dialog for changing the pivot of the view
	 */
	
	protected void mergeDialog() {
	    this.agpDataCube.getAgpPivot().storeMergedLst();
		new AgpTranspoSliders(myAgpSpread.getFrame(), this.agpDataCube
				.getNViewportDim(), this.agpDataCube.getNDim(), this.agpDataCube.getDims(),
				this.agpDataCube.getNMerged(), this.agpDataCube.getMerged(), this.agpDataCube
						.getTexts(), this.ViewportTexts);
		this.repaint();
	}

	/**
	 * Returns a property string for this view (currently always empty)
	 * @return
	 */
	public String getPropertyString() {
		return new String();
	}

	private void setCompFont(Component c, Font f) {
		if (c != this) { // keep layer's own font
			c.setFont(f);
		}
		if (c instanceof Container) {
			for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
				setCompFont(((Container) c).getComponent(i), f);
			}
		}
	}

	/**
	 * Sets custom fonts for use in dataView
	 */
	public void setFont() {
		// Nothing happens while the option dialog has no font.
		this.compFont = myOptionDLG.getFont();
		if (this.compFont == null) return;
		if (this.myAgpSpread.getAgpGUIInterface() instanceof GUI) {
			((GUI) this.myAgpSpread.getAgpGUIInterface()).setCompFonts(compFont, true);
		}
		this.myAgpSpread.setCompFont(compFont);
		if (this.myToolBar != null) this.setCompFont(this.myToolBar, this.compFont);
		SwingUtilities.updateComponentTreeUI(this);
		this.setFont(compFont);
		if (this.centralView != null) this.centralView.setFont(compFont);

		FontMetrics fm = getFontMetrics(compFont.deriveFont(Font.BOLD));
		// rowHeight is the height of one line of the bold font.
		rowHeight = fm.getAscent() + fm.getDescent();
		numberWidth = 0;
		// numberWidth is measured on the largest value times 100.
		if (myAgpSpread.getxMax() != 0) {
			String xMax = this.getDF().formatIt(myAgpSpread.getxMax() * 100f);
			numberChars = xMax.length();
			numberWidth = fm.stringWidth(this.getDF().format(
					(myAgpSpread.getxMax() * 100f)));
		}
		if (myAgpSpread.getxMin() != 0) {
			String xMin = this.getDF().formatIt(myAgpSpread.getxMin() * 100f);
			numberChars = Math.max(numberChars, xMin.length());
			numberWidth = Math.max(
					fm.stringWidth(this.getDF().format((myAgpSpread.getxMin() * 100f))), numberWidth);
		}
		// Without xMax and xMin, the width is that of nDigits + 1 + fractionDigits nines, plus 5
		// px. With 9 digits and 2 fraction digits that is "999999999999".
		if (numberWidth == 0) {
			StringBuilder b = new StringBuilder(this.nDigits + 1
					+ this.getFractionDigits());
			for (int i = 0; i < this.nDigits + 1 + this.getFractionDigits(); i++) {
				b.append('9');
			}
			numberWidth = fm.stringWidth(b.toString()) + 5;
			numberChars = b.toString().length();
		}
		
		final int maxCellWidth = getMaxCellWidth();
		for (int iDim = 0; iDim < agpDataCube.getNViewportDim(); iDim++) {
			if (agpDataCube.getNMerged(iDim) != 0) {
				// Only the column dimension is wrapped to the maximum cell width. All other
				// dimensions pass 0.
				if (iDim == HORIZONTAL_DIM) {
					agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(iDim, maxCellWidth);
				} else {
						if (iDim == VERTICAL_DIM) {
							agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(iDim,0);
						}
					else
						agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(iDim, 0);
				}
			}
		}
		// setTableFont runs only once a central view exists; during construction there is none
		// yet.
		if (this.centralView != null) setTableFont();
	}

	/**
	 * @return the maximal width of a data cell in pixels
	 */
	public int getMaxCellWidth() {
		int maxCellWidth;
		int rowColumns = 1;
		if (this.agpDataCube.getViewDimLen(VERTICAL_DIM_GROUP) > 0) {
			rowColumns++;
		}
		maxCellWidth = 0;
        if (tablePane != null) {
			// The width of the horizontal scroll bar stands for the visible table width. It is
			// used only when it is positive and, less 20 px, under half the frame width.
			if (tablePane.getHorizontalScrollBar().getSize().getWidth() > 0 && tablePane.getHorizontalScrollBar().getSize().getWidth() -20 < (this.getSize().getWidth()*0.5)) {
	            // That width less 20 px is shared by the row header columns and all data columns,
	            // and the result is never below numberWidth + 1.1.
	            maxCellWidth = (int) Math.max(numberWidth + 1.1, ((getSize().width -  this.tablePane.getHorizontalScrollBar().getSize().getWidth()-20) / (rowColumns +  ((double)this.agpDataCube.getViewDimLen(HORIZONTAL_DIM)*(double)Math.max(1, this.agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP))))));
	        }
        }
		if (maxCellWidth == 0) {
			this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(VERTICAL_DIM, 0);
			this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(VERTICAL_DIM_GROUP, 0);
			// Fallback: the frame width less 80 px and the row code widths, shared by the data
			// columns. A 1000 px frame, 150 px row codes and 4 columns give (1000 - 80 - 150) / 4
			// = 192.5, which is 192, and 188 after the final - 4.
			maxCellWidth = (int) Math.max(numberWidth + 1.1, ((getSize().width - 80.0 - codeWidth[VERTICAL_DIM] - codeWidth[VERTICAL_DIM_GROUP]) / (this.agpDataCube.getViewDimLen(HORIZONTAL_DIM)*Math.max(1, this.agpDataCube.getViewDimLen(HORIZONTAL_DIM_GROUP)))));
		}
		// Both results have 4 px subtracted.
		return maxCellWidth -4;
	}

	private boolean undecorated = false;

	/**
	 * Makes this JInternalFrame a report form only by removing the north pane
	 */
	public void setUndecorated() {
		undecorated = true;
		// The UI puts the north pane back, so it is removed again on every resize and, through
		// internalFrameActivated, on every activation.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				super.componentResized(e);
				undecorate();
			}
		});
		setClosable(false);
		setMaximizable(false);
		setResizable(false);
		setIconifiable(false);
		undecorate();
	}

	/**
	 *  removes the north pane and border of our component (is overwritten when this component becomes active)
	 */
	private void undecorate() {
		BasicInternalFrameUI ui = (BasicInternalFrameUI) this.getUI();
		ui.setNorthPane(null);
		this.setBorder(null);
	}

	
	/**
	 * If true, the north pane and border are removed whenever the UI is updated
	 */
	private boolean noUi = false;

	
	/**
	 * This method is called every time the spreadsheet may have changed, e.g. if {@see generateTable} was called.
	 */
	public void setTableFont() {
		
		// Markov chart is checked before isGraph, because isGraph is also true for it.
		if (this.isMap) {
			this.myAgpMapPanel.setFont((compFont));
			getAgpMapClasses().defineLabels();
			this.myAgpMapPanel.setBi(null);
			this.myAgpMapPanel.repaint();
			repaint();
		} else if (this.drawmode.equals("Markov chart")) {
			this.agpMarkovGraph.setPreferredSize(this.centralView.getSize());
			this.agpMarkovGraph.init(this);
			this.dragPane.removeAll();
			this.centralView = this.agpMarkovGraph;
			this.dragPane.add(this.centralView);
			repaint();
		} else if (this.isGraph) {
			if (myAgpJFreeChart.getChartPanel() != null) {
				if (this.centralView != null)
					this.myAgpJFreeChart.getChartPanel().setPreferredSize(
							centralView.getSize());
				this.myAgpJFreeChart.init(this);
			}
			this.dragPane.removeAll();
			this.centralView = this.myAgpJFreeChart.getChartPanel();
			if (centralView!= null)
				this.dragPane.add(this.centralView);
			repaint();
		} else if (this.isTable) {
			if (this.myTable == null)
				return;
			this.myTable.setFont(compFont);
			updateRowFindFieldSize();
		    
			final
			AgpLinkCellRenderer tableRenderer = new AgpLinkCellRenderer(this);
			tableRenderer.setFont();
			// Data cells hold float[] values, so the renderer and the editor are registered for
			// that class.
			myTable.setDefaultRenderer(new float[0].getClass(), tableRenderer);
			if (agpDataCube.getDefaultEditor() != null)
			myTable.setDefaultEditor(new float[0].getClass(), agpDataCube.getDefaultEditor());
			rowHeaderTable.setFont(compFont.deriveFont(Font.BOLD));
			// Each row needs as many lines as the larger of the row code lines and the group code
			// lines spread over the group's rows. 6 group lines over 3 rows need 2 lines each.
			int nRowsNeeded = Math.max(Math.max(1, this.codeLines[VERTICAL_DIM]), this.codeLines[VERTICAL_DIM_GROUP] / Math.max(1, this.agpDataCube.getViewDimLen(VERTICAL_DIM)));
			// Height is rowHeight * 1.1 per line, plus 0.2 rowHeight, plus 1 px. 15 px and 2 lines
			// give (int) (33 + 3) + 1 = 37.
			this.myTable.setRowHeight((int) (this.rowHeight * 1.1 * nRowsNeeded + this.rowHeight*0.2)+ 1);
			rowHeaderTable.setRowHeight(myTable.getRowHeight());
			
			// A fixed row height overrides the computed one in both tables.
			if (this.ViewOpt_KeepRowHight) {
				this.myTable.setRowHeight(this.ViewOptions_Row_Hight[1]);
				rowHeaderTable.setRowHeight(this.ViewOptions_Row_Hight[1]);
			}
			setCellSize();
			if (sorter.getTableHeader() != null) {
				sorter.getTableHeader().setFont(compFont.deriveFont(Font.BOLD));
				sorter.getTableHeader().setForeground(myAgpColors.getTableHeaderForeground());
				sorter.getTableHeader().setBackground(myAgpColors.getTableHeaderBackground());
			}
			final TableColumnModel TCM = rowHeaderTable.getColumnModel();
			rowHeaderTable.setColumnModel(TCM);
			// Row groups add a second row header column. getColumn(1) is guarded because that
			// column may be absent.
			if (this.agpDataCube.getNMerged()[VERTICAL_DIM_GROUP] != 0) {
				TCM.getColumn(0)
						.setPreferredWidth(this.codeWidth[VERTICAL_DIM_GROUP] + 3);
				try {
					TCM
							.getColumn(1).setPreferredWidth(
									this.codeWidth[VERTICAL_DIM] + 3);
				} catch (Exception e) {
					// nothing
				}
			} else {
				TCM
						.getColumn(0)
						.setPreferredWidth(this.codeWidth[VERTICAL_DIM] + 3);
			}
			rowHeaderTable.setColumnModel(TCM);
			this.rowHeaderTable.setRowMargin(this.myTable.getRowMargin());
			this.rowHeaderTable.getTableHeader().setForeground(
					this.myAgpColors.getTableHeaderForeground());
			this.rowHeaderTable.getTableHeader().setBackground(
					this.myAgpColors.getTableHeaderBackground());
			AgpCellRenderer rowRenderer = new AgpCellRenderer(this);
			rowRenderer.setDimension(VERTICAL_DIM);
			rowHeaderTable.setDefaultRenderer(new String().getClass(),
					rowRenderer);
			Dimension d = rowHeaderTable.getPreferredSize();
			d.width += rowHeaderTable.getColumnModel().getColumnMargin();
			// The row header viewport is sized to the preferred size of the row header table.
			tablePane.setRowHeaderView(rowHeaderTable);
			tablePane.getRowHeader()
					.setPreferredSize(
							new Dimension(rowHeaderTable
									.getPreferredSize().width,
									rowHeaderTable
											.getPreferredSize().height));
			this.myTable.repaint();
		}
	}

	/**
	 * Pivots the table after showing the pivot dialog
	 * see pivot(boolean show)
	 */
	public void pivot() {
	    this.pivot(true);
	}
	/**
	 * Function for transposing the table
	 * @param show - if true, pivot dialog is shown
	 */
	public void pivot(boolean show)  {
		// Selections are stored before the dialog and reset after the rebuild.
		this.agpDataViewHelperFunctions.storeSelection();
	    if (show) {
	        this.mergeDialog(); // Perform the actual pivot in this dialog
	    }
	    final JComponent oldCentralView = this.centralView;
	    // centralView is cleared during afterMergeDialog() so that setFont() does not call
	    // setTableFont() on the old view. It is then restored, and setDrawmode() rebuilds it.
	    this.centralView = null;
	    afterMergeDialog();
	    this.agpDataViewHelperFunctions.resetSelection();
	    this.centralView = oldCentralView;
	    this.setDrawmode(this.drawmode);
	}
	
	/**
	 * Function for opening the customize dialog
	 */
	public void customize() {
		myOptionDLG.setFont(compFont);
		myOptionDLG.show(this);
	}

	/**
	 * Function for opening the statistics dialog
	 */
	public void defStats() {
		myStatsDLG.show(this);
	}


	  private boolean isClassificationTarget = false;
	  	
	  /**
	   * These four flags are set together in setDrawmode.
	   */
	  public boolean isMap;


	  protected boolean isGraph;
	  public boolean isNetWorkGraph;
	  protected boolean isTable;
	  
	  public boolean isClassificationTarget() {
		    return isClassificationTarget;
		  }
	  
	  private void setClassificationTarget(boolean isClassificationTarget) {
	    this.isClassificationTarget = isClassificationTarget;
	  }

	  
	  public void defMachLearn(final AgpClassificationClasses.classifyOptions setting) {
	    // Only one view per spread is the target. Every view is cleared before this one is set.
	    // The colours come after the flag: their verticalUpdate passes the classes on to the spread
	    // only for the target.
	    if (setting == AgpClassificationClasses.classifyOptions.Target) { // Set as classificationTarget
	        for (AgpDataView curView : this.myAgpSpread.getMyViews()) {
	          curView.setClassificationTarget(false);
	        }
	        setClassificationTarget(true);
	        setUseClassificationColors(true);
	        if (this.isMap) {
	          this.myAgpMapPanel.updateData();
	        } else {
	          updateData();
	        }
	        myAgpSpread.alertViewsAboutClasificationChange();
	      }    
	    // With Not, classifyOption is left unchanged.
	    if (!setting.equals(AgpClassificationClasses.classifyOptions.Not)) {
	      setClusterData(setting);
	    }
	  }
	
	  /**
		 * Event receiver for various actions
		 */
	@Override
	public void actionPerformed(ActionEvent e) {
		final JComponent toolBarComponent = (JComponent) e.getSource();
		// Toolbar buttons and menu items are told apart by accessible name, so "copy" and "Copy to
		// clipboard" reach the same branch.
		final String command = toolBarComponent.getAccessibleContext().getAccessibleName();
		if (command.equals("copy") || command.equals("Copy to clipboard")) { 
			if (this.isTable) this.copyToClipBoard(false);
			else if (this.isMap) {
				if (this.myAgpMapPanel != null && this.myAgpMapPanel.getBi() != null) {
					this.myAgpMapPanel.copyToClipboard(); 
				}
			}
			else if (this.isNetWorkGraph) {
				this.myAgpNetworkChart.copyToClipboard();
			} 
			else if (this.myAgpJFreeChart != null) { 
				this.myAgpJFreeChart.copyToClipboard();
			}
		} else if (command.equals("export") || command.equals("Export ..")) {
			if (this.isTable) {
				new AgpDataViewExportToFile(this);
				} 
			else if (this.isMap) {
				if (this.myAgpMapPanel != null && this.myAgpMapPanel.getBi() != null) {
					this.myAgpMapPanel.export(); 
				}
			} 
			else if (this.isNetWorkGraph) {
				this.myAgpNetworkChart.export();
			}
			else if (this.myAgpJFreeChart != null) { 
				this.myAgpJFreeChart.export();	
			}
		} else if (command.equals("print") || command.equals("Print ..")) {
			try {
		        PrinterJob pjob = PrinterJob.getPrinterJob();
		        if (pjob.printDialog()) {
		            pjob.setPrintable(this.myAgpMapPanel);
		            pjob.print();
		        }
		    }
			catch (Exception ex) {
		        ex.printStackTrace();
		    }
		}
		else if (command.equals("pivot")) {
			this.pivot();
		} else if (command.equals("customize")) {
			this.customize();
		} else if (command.equals("Full extent")) {
			if (this.myAgpMapPanel != null && this.isMap)
				this.myAgpMapPanel.zoom(AgpDataView.FULL_EXTENT);
		} else if (command.equals("Zoom in")) {
			if (this.myAgpMapPanel != null && this.isMap)
				this.myAgpMapPanel.zoom(AgpDataView.ZOOM_IN);
		} else if (command.equals("Zoom out")) {
			if (this.myAgpMapPanel != null && this.isMap)
				this.myAgpMapPanel.zoom(AgpDataView.ZOOM_OUT);
		} else if (command.equals("Info") || command.equals("Info cursor")) {
			if (this.myAgpMapPanel != null && this.isMap)
				this.myAgpMapPanel.zoom(AgpDataView.INFO);
		} else if (command.equals("Drag")) {
			if (this.myAgpMapPanel != null && this.isMap)
				this.myAgpMapPanel.zoom(AgpDataView.DRAG);
		} else if (command.equals("Classify")) {
			this.classify();
		} else if (command.indexOf("Classify current view") >= 0) {
			this.defMachLearn(AgpClassificationClasses.classifyOptions.Target);
		} else if (command.equals("")) {
		} else if (command.equals("Graphics")) {
			if (this.isNetWorkGraph) {
				this.myAgpNetworkChart.showDlg(this);
			} else if (this.myAgpJFreeChart != null && (this.isGraph || this.drawmode.equals("Piemap") || this.drawmode.equals("Barchartmap"))) {
			   final AgpJFreeChartDLG chartDlg = new AgpJFreeChartDLG(null, this, this.myAgpJFreeChart);
			    chartDlg.setFont(this.compFont);
			    chartDlg.show(this);	
			}
		} else if (command.equals("select")) {
			// Opens the selection dialog for the animation dimension, then recomputes view
			// lengths.
			final AgpCodeSel  codeSel = new AgpCodeSel(new Frame(),"Selection dialog", this, ANIMATION, agpDataCube.getSelItems(ANIMATION));
			codeSel.getSelectedIndices();
			agpDataCube.computeViewDimLens();
		} else if (command.equals("start")) {
			startTimer();
		} else if (command.equals("stop")) {
			AnimationTimer.stop();
			this.AnimationStartButton.setEnabled(true);
			this.AnimationStopButton.setEnabled(false);
		}
	}

	/**
	 *  Function for opening the classification dialog of a map
	 */
	public void classify() {
	  if (this.myAgpMapPanel != null && this.isMap) {
	   final AgpMapDLG AMD = new AgpMapDLG(getAgpMapClasses(), this);
	    AMD.setFont(this.getFont());
	    AMD.show(this);
	  }
	}

	  /**
	   * Sets this view as the classification target
	   */
	  private void setAsClassificationTarget() {
	    defMachLearn(AgpClassificationClasses.classifyOptions.Target);
	  }
	  
	/**
	 * @param viewType
	 * Changes the mode of visualization of this view 
	 */
	public void setDrawmode(final String viewType) {
		this.viewTypeButton.setText(viewType);
		// After this exactly one of isMap, isTable, isNetWorkGraph and isGraph is true. isGraph
		// covers every other type, Markov chart included.
		this.isMap = (viewType.equalsIgnoreCase("Map")
				|| viewType.equalsIgnoreCase("Flowmap")
				|| viewType.equalsIgnoreCase("Piemap")
				|| viewType.equalsIgnoreCase("Barchartmap"));
	    this.isTable =	viewType.equalsIgnoreCase("Table");
	    this.isNetWorkGraph =	viewType.equalsIgnoreCase("Network");
	    this.isGraph = !this.isMap && !this.isTable && !this.isNetWorkGraph;		
		if (colFindField != null) colFindField.setVisible(this.isTable);
		if (rowFindField != null) rowFindField.setVisible(this.isTable);
		if (this.hasToolBar) {
			if (!this.minimalToolBar) {
				this.pivotButton.setVisible(!this.isMap);
				this.FullExtentButton.setVisible(this.isMap);
				this.ZoomInButton.setVisible(this.isMap);
				this.ZoomOutButton.setVisible(this.isMap);
				this.InfoButton.setVisible(this.isMap);
				this.DragButton.setVisible(this.isMap);
				this.ClassifyButton.setVisible(this.isMap);
			}
			this.GraphicsButton.setVisible(( this.isGraph && !this.minimalToolBar) || viewType.equalsIgnoreCase("Piemap") || viewType.equalsIgnoreCase("Barchartmap") || this.isNetWorkGraph);
			if(!this.minimalToolBar) this.printButton.setVisible(this.isMap);
			// Outside table mode cornerPane leaves the toolbar here and is added again below for
			// maps and charts. A component has one parent, so adding it to the toolbar takes it
			// out of the table corner.
			if (!this.isTable ) {
				this.myToolBar.remove(this.cornerPane);
				}
		}
		this.myToolBar.repaint();
		this.framePane.repaint();
		// This size is restored after pack().
		Dimension d = super.getSize();
		if (d.width == 0) d = super.getPreferredSize();
		// The region window belongs to a map view, and a new one is made for each map.
		if (this.agpMapRegionWindow != null) {
			this.agpMapRegionWindow.dispose();
			this.agpMapRegionWindow = null;
		}
		super.setVisible(false);
		this.dragPane.removeAll();
		this.drawmode = viewType;
		if (this.isMap) {
			// The map panel is created once and then reused.
			if (this.myAgpMapPanel == null) {
				this.setCooRead(false); 
				this.myAgpMapPanel = new AgpMapPanel(this);
				this.myAgpMapPanel.setPreferredSize(new Dimension(xMaxp, yMaxp));

			}
			this.myAgpMapPanel.redraw();
			if (this.myAgpSpread.getAgpGUIInterface() != null) {
				this.myAgpSpread.getAgpGUIInterface().setHelpId(this, "Exploitation.mapView");
			}
			dataModel.fireTableDataChanged();
			Dimension d1 = this.cornerPane.getPreferredSize();
			this.cornerPane.setMaximumSize(d1);
			updateRowFindFieldSize();
			this.myToolBar.add(this.cornerPane);
			repaint(); 
			for (int iDim = BOXES; iDim < this.agpDataCube.getNViewportDim(); iDim++) {
				if (this.agpDataCube.getNMerged(iDim) != 0	&& this.agpDataCube.hasColorMode(this.agpDataCube.getMerged(iDim, 0))) {
						int mode = this.agpDataCube.getColorMode(this.agpDataCube.getDataIndex()[this.agpDataCube.getMerged(iDim, 0)]);
						if (mode != -1) this.getAgpMapClasses().putInt("colorMode", mode);
				}
			}
			if (!this.isCooRead()) { // Try to open the map if no coordinate file is read yet
				this.myAgpMapPanel.openCoord();
	
				for (int iDim = BOXES; iDim < this.agpDataCube.getNViewportDim(); iDim++) {
					if (agpDataCube.getNMerged(iDim) != 0) {
						int jDim = agpDataCube.getMerged(iDim, 0);
						if (agpDataCube.hasColorMode(jDim)) {
							int mode = agpDataCube.getColorMode(agpDataCube.getDataIndex()[jDim]);
							if (mode != -1)
								this.getAgpMapClasses().putInt("colorMode",
										mode);
						}
					}
				}
				// The region row index is the first dimension from 4 on that has elements.
				getAgpMapClasses().putInt("ColumnIndexForRegionWindow", HORIZONTAL_DIM); // So that information windows shows what is in column 3
				for (int iDim = 4; iDim < agpDataCube.getNViewportDim(); iDim++) {
					if (agpDataCube.getViewDimLen(iDim) != 0) {
						getAgpMapClasses().putInt("RowIndexForRegionWindow", iDim); // So that information windows shows what is in first of the lists
						break;
					}
				}
			} else {
				this.myAgpMapPanel.updateData();
			}
			JPanel pane = new JPanel();
			pane.setLayout(new BorderLayout());
			pane.add(this.myAgpMapPanel, BorderLayout.CENTER);
			this.myAgpMapPanel.redraw();
			this.myAgpMapPanel.repaint();
			this.centralView = pane;
			agpMapRegionWindow = new AgpMapRegionWindow(this, getAgpMapClasses().getInt("ColumnIndexForRegionWindow"), getAgpMapClasses().getInt("RowIndexForRegionWindow"));
			// The desktop manager is replaced by one tied to the new region window.
			myAgpSpread.getMyDesktopPane().setDesktopManager(
					new AgpDesktopManager(agpMapRegionWindow));
			myAgpSpread.getMyDesktopPane().add(agpMapRegionWindow);
			agpMapRegionWindow.setVisible(getAgpMapClasses()
					.getBoolean("ShowRegionWindow"));
			agpHistogramWindow.setVisible(this.getShowHistogram());
			this.myAgpSpread.rebuildWindowsMenu();
		} else if (this.isTable) {
			if (this.myAgpSpread.getAgpGUIInterface() != null) {
				this.myAgpSpread.getAgpGUIInterface().setHelpId(this, "Exploitation.tableView");
			}
			generateTable();
			setTableFont();
			this.centralView = tablePane;
		} else if (drawmode.equalsIgnoreCase("Markov chart")) {
			if (agpMarkovGraph == null) {
				agpMarkovGraph = new AgpMarkovGraph(this);
				agpMarkovGraph.setPreferredSize(new Dimension(xMaxp,yMaxp));
			}
			agpMarkovGraph.redraw();
			this.centralView = agpMarkovGraph;
		} else if (this.isNetWorkGraph) {
			this.myToolBar.add(this.cornerPane);
			this.centralView = tablePane;
			this.myAgpNetworkChart.init(this); 
			this.centralView = this.myAgpNetworkChart.getPanel();
		} else if (this.isGraph) {
			this.myToolBar.add(this.cornerPane);
			try {
				this.myAgpJFreeChart.getChartPanel().setPreferredSize(centralView.getSize());				
				if (this.myAgpSpread.getAgpGUIInterface() != null) this.myAgpSpread.getAgpGUIInterface().setHelpId(this, "Exploitation.graphView");
				this.myAgpJFreeChart.init(this);
				this.centralView = this.myAgpJFreeChart.getChartPanel();
			} catch (Exception e) {
				// Nothing
			}
		}
		if (this.centralView != null)
			this.dragPane.add(this.centralView);
		this.dragPane.doLayout();
	    super.pack();
	    super.setSize(d);
		super.setVisible(true);
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent e) {
		if (this.myAgpSpread != null) this.myAgpSpread.remove(this);
	}

	@Override
	public void internalFrameClosing(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameOpened(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameIconified(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
		if (undecorated)
			undecorate();
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {
	}

	private class AnimationListener implements ActionListener {
		public AnimationListener() {
			// The position is clamped to the animation length when the listener is created.
			AnimationPosition = Math.min(AnimationPosition, agpDataCube
					.getViewDimLen(ANIMATION));
		}

		public void actionPerformed(ActionEvent e) {
			// At the end the animation wraps to the first element. The code is shown first, then
			// the index is set and the position advanced.
			if (AnimationPosition == agpDataCube
					.getViewDimLen(ANIMATION)) {
				AnimationPosition = 0;
			}
			AnimationText.setText(agpDataCube.getCodeSel(ANIMATION,
					AnimationPosition));
			agpDataCube.setIndexSel(ANIMATION, AnimationPosition++);
			agpDataCube.calculateStats();
			updateData();
			repaint();
		}
	}

	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == AnimationSlider) {
			// The slider value is in seconds; 0 sets no delay.
			AnimationTimer.setDelay(AnimationSlider.getValue() * 1000);
		}
	}

	  /**
	    * swaps the merged lists of two viewport dimensions
	    * @param from dimension to be exchanged with to
	    * @param to dimension to be exchanged with from
	    */
	  private void transpose(final int from, final int to) {
	    this.agpDataCube.getAgpPivot().storeMergedLst();
	    // The merged lists of the two dimensions and their counts are swapped in place. Then every
	    // data index is set back to 0.
	    int[][] merged = this.agpDataCube.getMerged();
	    int[] nMerged = this.agpDataCube.getNMerged();
	    final int[] curFromDim = merged[from];
	    final int[] curToDim = merged[to];
	    final int nFrom = nMerged[from];
	    final int nTo = nMerged[to];
	    merged[to] = curFromDim;
	    nMerged[to] = nFrom;
	    merged[from] = curToDim;
	    nMerged[from] = nTo;
	    for (int iDim = 0; iDim < this.agpDataCube.getNViewportDim(); iDim++) {
	      this.agpDataCube.setDataIndex(iDim, 0);
	    }
	    // As in pivot(boolean), centralView is cleared while the toolbars are rebuilt.
	    JComponent oldCentralView = this.centralView;
	    this.centralView = null;
	    afterMergeDialog();
	    this.centralView = oldCentralView;
	    this.setDrawmode(this.drawmode);
	    if (this.pivotButton != null) this.pivotButton.setVisible(true);    
	  }
	  
	  /**
		 * Handles clicks on the pivot button and forwards other clicks to the map panel. 
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent e) {
			
			if (e.getComponent() == this.pivotButton) { 
				if (e.getButton()== MouseEvent.BUTTON1) {// Left click swaps rows and columns, other buttons open the pivot dialog
		    		this.transpose(HORIZONTAL_DIM, VERTICAL_DIM);
		    		this.pivotButton.setVisible(true);
				}
				else pivot();
				return;
			} 
			// Other clicks go to the map panel once one exists, in any view type. Without a map
			// panel, a right click opens the options dialog.
			if (this.myAgpMapPanel != null) this.myAgpMapPanel.mouseClicked(e);
			else if (SwingUtilities.isRightMouseButton(e)) {
				this.myOptionDLG.setVisible(true);
				this.centralView.repaint();
			}
		}
		
		public void mouseMoved(MouseEvent e) {
			if (this.myAgpMapPanel != null) this.myAgpMapPanel.mouseMoved(e);
		}
		
		/**
		 * Does nothing
		 * @param x
		 * @param y
		 */
		public void mouseClickedAt(int x, int y) {

		}

		  public void mousePressed(final MouseEvent event) {
			  if (this.myAgpMapPanel != null) this.myAgpMapPanel.mousePressed(event);
		  }
		  
		  public void mouseReleased(MouseEvent event) {
			  if (this.myAgpMapPanel != null) this.myAgpMapPanel.mouseReleased(event);
		  }

		  public void mouseDragged(MouseEvent event) {
			  if (this.myAgpMapPanel != null) this.myAgpMapPanel.mouseDragged(event);
		  }



		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
		}

		/**
		 * Starts the timer
		 */
		private void startTimer() {
			AnimationStartButton.setEnabled(false);
			AnimationStopButton.setEnabled(true);
			AnimationTimer.start();
		}

		/** 
		 * Returns the max code len
		 * @param viewDim
		 * @return
		 */
		private int getMaxCodeLen(int viewDim) {
			FontMetrics fm = this.getFontMetrics(compFont);
			// The cube's indices are saved before the loop and restored after it, around the
			// getCodeSel calls.
			agpDataCube.storeIndices();
			int maxLen = 0;
			for (int iEle=0;iEle<agpDataCube.getViewDimLen(viewDim);iEle++) {
				maxLen = Math.max(maxLen,fm.stringWidth(agpDataCube.getCodeSel(viewDim,iEle)));
			}
			agpDataCube.restoreIndices();
			return maxLen;
		}
		
	    /**
	     * Transposes a box dimension with a table dimension when its label is clicked
	     */
	    private class transposeMouseListener implements MouseListener { 
	        
	        private int transposeDimension = BOXES;
	        public transposeMouseListener(final int viewDim) {
	        	this.transposeDimension = viewDim;
	        }

	        public void mouseClicked(MouseEvent e) {
	        	// A left single click swaps the box with the rows, a left double click with the
	        	// row groups. Other buttons swap it with the columns or the column groups.
	        	if (e.getButton() == MouseEvent.BUTTON1) { // change with left or right mouse button
	        		if (e.getClickCount() == 1) {
	        			transpose(AgpDataView.VERTICAL_DIM, this.transposeDimension);
	        		} else {
	        			transpose(AgpDataView.VERTICAL_DIM_GROUP, this.transposeDimension);
	        		}
	        	} else {
	        		if (e.getClickCount() == 1) {
	        			transpose(AgpDataView.HORIZONTAL_DIM, this.transposeDimension);
	        		} else {
	        			transpose(AgpDataView.HORIZONTAL_DIM_GROUP, this.transposeDimension);
	        		}
	        	}
	        }

	        public void mousePressed(MouseEvent e) {
	        }

	        public void mouseReleased(MouseEvent e) {
	        }

	        public void mouseEntered(MouseEvent e) {
	        }

	        public void mouseExited(MouseEvent e) {
	        }
	    }
		 
		/**
		 * Variables used for dragging the view by its boxes:
		 */
		private int x_pressed = 0;
		private int y_pressed = 0;
		
		/**
		 *  The Window with AgpHistogram
		 */
		protected
		AgpHistoGramWindow agpHistogramWindow; 
	  
	  // creates Boxes and puts them into the toolbar
	  private JComponent[] createBoxes() {
	    // One slot per dimension from 5 on, so 8 viewport dimensions give 3 boxes.
	    this.nBoxes = 0;
	    for (int viewDim = BOXES;viewDim < this.agpDataCube.getNViewportDim();viewDim++) {
	        this.nBoxes++;
	    }
	    
	    this.myBoxes = new JComponent[this.nBoxes];
	    for (int viewDim = 0;viewDim < this.agpDataCube.getNViewportDim();viewDim++) {
	     this.agpDataCube.setDataIndex(viewDim, 0);
	    }
	    this.agpDataCube.computeViewDimLens(); // Otherwise getViewDimLen gives 0
	    int iBox = 0;
	    for (int viewDim = BOXES;viewDim < this.agpDataCube.getNViewportDim();viewDim++) {
	      // A dimension with nothing merged leaves a null slot, but iBox still advances, so
	      // myBoxes[i] belongs to dimension 5 + i.
	      if (this.agpDataCube.getNMerged(viewDim) > 0) {
	    	final JPanel curPanel = new JPanel(new GridLayout(2, 1, 0, 0));
	        curPanel.setBackground(new Color(0xDCEBFA));
	        curPanel.setForeground(new Color(0x000066));
	        curPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
	        final JLabel curLabel = new JLabel(this.agpDataCube.getTextViewDim(viewDim));
	        curLabel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
	       curLabel.addMouseListener((new transposeMouseListener(viewDim)));
	        curLabel.setBackground(Color.white);
	        curLabel.setForeground(Color.black);
	        curLabel.setFont(this.compFont);
	        curPanel.add(curLabel);
	        // Dragging a box panel moves the whole view
	        curPanel.addMouseListener(new MouseAdapter() {
	            @Override
				public void mousePressed(MouseEvent e) {
	                x_pressed = e.getX();
	                y_pressed = e.getY();
	            }
	        });
	        curPanel.addMouseMotionListener(new MouseMotionAdapter() {
	            @Override
				public void mouseDragged(MouseEvent e) {
	                setLocation(e.getXOnScreen() - x_pressed,
	                        e.getYOnScreen() - y_pressed);
	                getParent().repaint();
	            }
	        });
	        curLabel.setToolTipText("Name of data dimension(s) merged into box (" + (iBox + 1) + ")");
	        curPanel.add(this.myBoxes[iBox] = agpDataViewHelperFunctions.createBox(viewDim));
	        if (this.myBoxes[iBox] instanceof JComboBox) {
				((JComboBox<?>) this.myBoxes[iBox]).setName(agpDataCube.getTextViewDim(viewDim));
				HelpSystem.registerHelp(this.myBoxes[iBox], "jars//GGIG_user_guide.pdf#Navigating in the outer dimensions of the viewport");
			}
	        agpDataCube.setIndex(viewDim, 0);
	        // A box labelled "hide" with at most one element is hidden.
	        if (this.agpDataCube.getTextViewDim(viewDim).equals("hide") && this.agpDataCube.getViewDimLen(viewDim) <= 1) {
	          curPanel.setVisible(false);
	        }
	        this.myToolBarSel.add(curPanel);
	      }
	      if (this.compFont != null) {
	        if (this.myBoxes[iBox] != null) this.myBoxes[iBox].setFont(this.compFont);
	      }
	      iBox++;
	    }
	    if(this.nBoxes > 0 && this.myToolBar.equals(this.myToolBarSel)) this.myToolBar.add(new JToolBar.Separator());
	    return getMyBoxes();
	  }
	  
	  protected void updateDim(final int myDim) {
	    // Row or column visibility is rebuilt before lengths are recomputed, then code sizes and
	    // the matching update follow. An animation change only rewinds to the first element.
	    if (myDim == VERTICAL_DIM) {
	    	agpDataCube.buildVisibleRows(true);
	    } 
	    if (myDim == HORIZONTAL_DIM) {
	    	agpDataCube.buildVisibleCols(true);
	    }
	    this.agpDataCube.computeViewDimLens();
	    if (myDim == HORIZONTAL_DIM) {
	    	this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(myDim, getMaxCellWidth());
	    }
	    else if (myDim == VERTICAL_DIM) {
	    	this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(myDim, 0);
	    }
	    else  this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(myDim, 0);
	    if (myDim == VERTICAL_DIM || myDim == VERTICAL_DIM_GROUP) {
	      verticalUpdate();
	    } else if (myDim == HORIZONTAL_DIM || myDim == HORIZONTAL_DIM_GROUP) {
	      horizontalUpdate();
	    } else if (myDim == ANIMATION) {
	      this.AnimationPosition = 0;
	      this.AnimationText.setText(this.agpDataCube.getCodeSel(ANIMATION, 0));
	    }
	  }

	  /**
	   * invokes the dialog for specific item selection of a viewport dimension
	   */
	  protected void invokeAgpCodeSel(final int myDim, AgpDataView parent,ArrayList<Integer> selItems) {
	    final AgpCodeSel  codeSel = new AgpCodeSel(new Frame(),"Selection dialog for " + ViewportTexts[myDim], parent, myDim, selItems);
	    codeSel.getSelectedIndices();
	    this.updateDim(myDim);
	  }
	  
	  /**
	   *  invokes the dialog for specific item selection from a box
	   */
	  void invokeAgpCodeSelFromBox(final int viewDim) {
	    ArrayList<Integer> selItems = this.agpDataCube.getSelItems(viewDim);
	    invokeAgpCodeSel(viewDim,this,selItems);
	  }

	  /**
	   * Opens the filter dialog for the selection of a viewport dimension
	   * @param viewDim
	   */
	  void invokeAgpFilterSelsDiagFromBox(final int viewDim) {
	     ArrayList<Integer> selItems = this.agpDataCube.getSelItems(viewDim);
	    new AgpFilterSelsDiag(viewDim,this,selItems);
	  }
	  

	/**
	 * @return All colors for this viewport
	 */
	public AgpColors getMyAgpColors() {
		return myAgpColors;
	}

	/**
	 * @param agpDataCube2 Sets the dataCube  to be used for this dataView
	 */
	public void setAgpDataCube(AgpDataCube agpDataCube2) {
	    this.agpDataCube = agpDataCube2;
	}

	/**
	 * @return The dataCube for this viewport
	 */
	public AgpDataCube getAgpDataCube() {
	    return this.agpDataCube;
	}
	  
	  /**
	   * @return The current drawMode of the view
	   */
	  public String getDrawmode() {
	    return drawmode ;
	  }
		
	public AgpSpread getMyAgpSpread() {
		return this.myAgpSpread;
	}

	/**
	 * The AgpMapClasses (for classification) object associated with this view
	 */
	private AgpMapClasses AMC;
	public AgpMapClasses getAgpMapClasses() {
	    return this.AMC ;
	}

	/**
	 * @return The region window associated with this view
	 */
	public AgpMapRegionWindow getAgpMapRegionWindow() {
		return this.agpMapRegionWindow;
	}



	/**
	 * @return The histogramWindow associated with this view
	 */
	public AgpHistoGramWindow getAgpHistogramWindow() {
		return this.agpHistogramWindow;
	}

	/**
	 * @return The data model (data ordered as a table). This data model also forms the basis of graph-based view-types.
	 */
	public AgpTableModel getDataModel() {
		return this.dataModel;
	}
	
	/**
	 * Sets the current fractionDigits
	 * @param fractionDigits
	 */
	public void setFractionDigits(int fractionDigits) {
		this.fractionDigits = fractionDigits;
		this.getDF().setMinimumFractionDigits(this.getFractionDigits());
		this.getDF().setMaximumFractionDigits(this.getFractionDigits());
	}

	/**
	 * @return number of fraction digits
	 */
	public int getFractionDigits() {
		return this.fractionDigits;
	}
	
	/**
	 * @param Sep, sets the symbol to be used as decimal Separators
	 */
	public void setISepSymbol(final String Sep) {
		final DecimalFormatSymbols FDS = this.getDF().getDecimalFormatSymbols();
		// Only the first character is used, so Sep must not be empty.
		FDS.setDecimalSeparator(Sep.charAt(0));
		this.getDF().setDecimalFormatSymbols(FDS);
	}

	/**
	 * @return the decimal separator
	 */
	public char getISepSymbol(@SuppressWarnings("unused") String Sep) {
		final DecimalFormatSymbols FDS = this.getDF().getDecimalFormatSymbols();
		return FDS.getDecimalSeparator();
	}

	public void setISep(int iSep) {
		this.iSep = iSep;
	}
	
	public boolean isEditable() {
		return this.agpDataCube.isEditable();
	}

	/**
	 * @return iSep
	 */
	public int getISep() {
		return iSep;
	}

	/**
	 * @param codeWidth the codeWidth to set
	 */
	public void setCodeWidth(final int[] codeWidth) {
		this.codeWidth = codeWidth;
	}

	/**
	 * @return the codeWidth
	 */
	protected int[] getCodeWidth() {
		return this.codeWidth;
	}

	/**
	 * @param useDefPivot defines if the pivot of this table should be used as default next time
	 */
	protected void setUseDefPivot(final boolean useDefPivot) {
		this.useDefPivot = useDefPivot;
	}

	/**
	 * @return True if the default pivot should be used next time
	 */
	protected boolean isUseDefPivot() {
		return useDefPivot;
	}

	/**
	 * @param codeLines the codeLines to set
	 */
	protected void setCodeLines(final int[] codeLines) {
		this.codeLines = codeLines;
	}

	/**
	 * @return the codeLines
	 */
	protected int[] getCodeLines() {
		return codeLines;
	}
	
	private boolean useClassificationColors = false;

	/**
	 * @return True if classification color should be used
	 */
	public boolean isUseClassificationColors() {
		return useClassificationColors;
	}

	/**
	 * @return The real zero value
	 */
	public float getRealZero() {
		return agpDataCube.getRealZero();
	}
	/**
	 * @param realZero where zeros are really zeros or close to zero
	 */
	public void setRealZero(float realZero) {
		agpDataCube.setRealZero(realZero);
		// The zero threshold decides which cells count as empty, so hidden empty columns or rows
		// are rebuilt.
		if (agpDataCube.isHideEmptyCols()) horizontalUpdate();
	    if (agpDataCube.isHideEmptyRows()) verticalUpdate();
	}
	
	  /**
	   * @param v defines if the classification colors should be used
	   */
	public void setUseClassificationColors(final boolean v) {
	    useClassificationColors = v;
	    // Statistics are needed while classification colours, a histogram or any statistic is in
	    // use.
	    this.agpDataCube.setShowStatistics(useClassificationColors || showHistogram || this.agpDataCube.getNStats() > 0);
	    verticalUpdate(); // needed to go along with setShowStatistics
	  }

	private boolean showHistogram = false;
	
	/** 
	 * @return True if histogram is shwon
	 */
	public boolean getShowHistogram() {
		return showHistogram;
	}
	/** 
	 * @param v If true, histogram shoud be shown
	 */
	public void setShowHistogram(final boolean v) {
		showHistogram = v;
	    this.agpDataCube.setShowStatistics(useClassificationColors || showHistogram || this.agpDataCube.getNStats() > 0);
	    verticalUpdate(); // needed to go along with setShowStatistics
	    myAgpSpread.rebuildWindowsMenu();
	}

	private AgpMarkovGraph agpMarkovGraph;

	public void setCooRead(boolean isCooRead) {
		this.isCooRead = isCooRead;
	}

	public boolean isCooRead() {
		return isCooRead;
	}
	
	/** 
	 * @return Access to the active mappane (shown in the for this spreadsheet)
	 */
	public AgpMapPanel getMyAgpMapPanel() {
		return this.myAgpMapPanel;
	}

	/**
	 * @return myAgpJFreeChart;
	 */
	public AgpJFreeChart getMyAgpJFreeChart() {
		return this.myAgpJFreeChart;
	}

	/**
	 * @return Access to the current firstTableIndices
	 */
	public int[] getFirstTableIndex() {
		return this.firstTableIndex;
	}

	/**
	 * @param dF The number format used for the cells
	 */
	public void setDF(AgpDecimalFormat dF) {
		this.DF = dF;
	}

	/**
	 * @return The number format used for the cells
	 */
	public AgpDecimalFormat getDF() {
		return DF;
	}

	/**
	 * @return The view position
	 */
    protected int getViewPos() {
        return viewPos;
    }

    /**
     * @param curXMLTable The table used for this view
     */
	public void setCurXMLTable(String curXMLTable) {
		this.curXMLTable = curXMLTable;
	}

	/**
 	 * @return The table used for this view 
	 */
	public String getCurXMLTable() {
		return curXMLTable;
	}
	
	/**
	 * @return the myBoxes
	 */
	public JComponent[] getMyBoxes() {
		return myBoxes;
	}

	/**
	 * @return the numberChars
	 */
	public int getNumberChars() {
		return numberChars;
	}
	  
	/**
	 * @return the dialog with all view options
	 */
	public AgpDataViewOptionDLG getMyOptionDLG() {
		return myOptionDLG;
	}


	/**
	 * Starts as Not, so calculateCluster() does nothing until defMachLearn sets another option.
	 */
	private AgpClassificationClasses.classifyOptions
	classifyOption = AgpClassificationClasses.classifyOptions.Not  ;

	  /**
	    * @return the current classification option of this view
	    */

	  protected
	  AgpClassificationClasses.classifyOptions
	  getClassifyOption() {
	    return this.classifyOption;
	  }
	  
	  /**
	   * Sets the classification option and asks the spread to update the classification data
	   */
			
	private AgpClassificationClasses.classifyOptions
	  setClusterData(final AgpClassificationClasses.classifyOptions val) {
	    this.classifyOption = val;
	    if (val != AgpClassificationClasses.classifyOptions.Not) {
	      this.myAgpSpread.askForUpdateOfClassificationData();
	      // the target's update clusters only the target itself
	      if (!isClassificationTarget()) calculateCluster();
	    }
	    return  this.classifyOption;
	  }
	  

	/**
	 * Stores the name of this view and its current outer dimension codes as supplier name
	 */
	public void updateSupplierName() {
	    String s = this.getTitle() + ": ";
	    // The title, then the codes of outer dimensions (4 on) that have elements, with bracketed
	    // parts removed and each followed by a comma, then the first column code. For example "T
	    // [1]: a,b,c".
	    for (int iViewDim = 4; iViewDim < this.agpDataCube.getNViewportDim(); iViewDim++) {
	   	if (this.agpDataCube.getViewDimLen(iViewDim) > 0) {
	   		String buf = this.agpDataCube.getCode(iViewDim).replaceAll("\\[.+\\]", "");
	        s = s + buf + ",";

	   	}
	    }
	    s = s + this.agpDataCube.getCode(HORIZONTAL_DIM, 0); 
	    this.AMC.put("supplierName", s);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
	 */
	public void intervalAdded(final ListDataEvent e) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
	 */
	public void intervalRemoved(final ListDataEvent e) {
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
	 */
	public void contentsChanged(final ListDataEvent e) {
	}

	/**
	 * @param lastTablePos the lastTablePos to set
	 */
	public void setLastTablePos(int lastTablePos) {
		this.lastTablePos = lastTablePos;
	}


	public void setColumnWidth(int newSize) {
		// Code sizes are recomputed for the forced width before it is stored.
		this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(HORIZONTAL_DIM, newSize, true);
		this.getCodeWidth()[HORIZONTAL_DIM] = newSize;
		setTableFont();
		repaint();
	}
	public void setRowWidth(int newSize) {
		this.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(VERTICAL_DIM, newSize, true);
		this.getCodeWidth()[VERTICAL_DIM] = newSize;
		setTableFont();
		repaint();
	}
	
	/**
	 * Overwritten with the spread's setting in constructor().
	 */
	boolean zeroAsEmptyCell = true;

	/**
	 * @return the zeroAsEmptyCell
	 */
	public boolean getZeroAsEmptyCell() {
		return zeroAsEmptyCell;
	}

	/**
	 * @param state the zeroAsEmptyCell to set
	 */
	public boolean setZeroAsEmptyCell(boolean state) {
		this.zeroAsEmptyCell = state;
		return this.zeroAsEmptyCell;
	}
	
	/**
	 * adds the general items to a popup menu
	 * @param popup
	 */

	public void addGeneralPopupMenuItem(JPopupMenu popup) {
		
		JMenuItem mitem;
		popup.addSeparator();
		mitem = new JMenuItem("Back to Table View");
		mitem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setDrawmode("Table");
			}
		});
		popup.add(mitem);

		mitem = new JMenuItem("Customize ..");
		mitem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				customize();
			}
		});
		popup.add(mitem);

		mitem = new JMenuItem("Copy to clipboard");
		mitem.addActionListener(this);
		popup.add(mitem);
		mitem = new JMenuItem("Export ..");
		mitem.addActionListener(this);
		popup.add(mitem);
		mitem = new JMenuItem("Print ..");
		mitem.addActionListener(this);
		popup.add(mitem);
		
		JMenu subMenu = new JMenu("Selection ..");
		popup.add(subMenu);
		
		mitem = new JMenuItem("Reset");
		mitem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ArrayList<Integer> selItems;
				// The four table dimensions are reset to all their elements, 0 to n - 1.
				for (int iViewDim = 0; iViewDim < 4; iViewDim++) {
					selItems = agpDataCube.getSelItems(iViewDim);
					selItems.clear();
					for (int i = 0; i < agpDataCube.getFullLengthOfViewDim(iViewDim); i++) {
						selItems.add(i);
					}
					agpDataCube.setSelItems(selItems, iViewDim);
				}
				agpDataCube.computeViewDimLens();
				setDrawmode(drawmode);
			}
		});
		subMenu.add(mitem);
		
      mitem = new JMenuItem("Columns ..");
      mitem.addActionListener(new ActionListener() { 
          public void actionPerformed(ActionEvent e) {
              invokeAgpCodeSelFromBox(HORIZONTAL_DIM);
          }
      });
      subMenu.add(mitem);
      if (getAgpDataCube().getViewDimLen(HORIZONTAL_DIM_GROUP) > 0) {
          mitem = new JMenuItem("Column groups ..");
          mitem.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                  invokeAgpCodeSelFromBox(HORIZONTAL_DIM_GROUP);
              }
          });
          subMenu.add(mitem);
      }			

		mitem = new JMenuItem("Rows ..");
		mitem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				invokeAgpCodeSelFromBox(VERTICAL_DIM);
			}
		});
		subMenu.add(mitem);
		if (getAgpDataCube().getViewDimLen(VERTICAL_DIM_GROUP) > 0) {
			mitem = new JMenuItem("Row groups ..");
			mitem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					invokeAgpCodeSelFromBox(VERTICAL_DIM_GROUP);
				}
			});
			subMenu.add(mitem);
		}			
		String[] viewTypes = AgpDataView.viewTypes;
		
		subMenu = new JMenu("View ...");
		popup.add(subMenu);
		for (int i = 0; i< viewTypes.length; i++) {
			
			mitem = new JMenuItem(viewTypes[i]);
			mitem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setDrawmode(e.getActionCommand());
				}
			});
			subMenu.add(mitem);
		}
		popup.addSeparator();
		 
		}

	public void setStopUpdates(boolean b) {
		this.stopUpdates = b;
	}

	public boolean isStopUpdates() {
		return this.stopUpdates;
	}

	public AgpNetworkChart getMyAgpNetworkChart() {
		return this.myAgpNetworkChart;
	}

	/**
	 * @return the centralView
	 */
	public JComponent getCentralView() {
		return centralView;
	}

	/**
	 * @param centralView the centralView to set
	 */
	public void setCentralView(JComponent centralView) {
		this.centralView = centralView;
	}
	  
	public void setNoUI(boolean b) {
		this.noUi = b;
	}
	
	public void updateUI() {
		super.updateUI();
		// updateUI installs a new UI with a north pane, so with noUi set it is removed again after
		// each update.
		if (noUi) {
			BasicInternalFrameUI ui = (BasicInternalFrameUI) this.getUI();
			ui.setNorthPane(null);
			this.setBorder(null);
		}
	}
}
