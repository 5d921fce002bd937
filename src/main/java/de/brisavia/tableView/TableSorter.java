package de.brisavia.tableView;

import de.brisavia.utils.AgpDecimalFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * A sorting TableModel put between an AgpTableModel and the JTable of a view. A click on a column
 * header sorts the data rows by that column: ascending, then descending, then back to the cube's
 * order. With row groups the rows are sorted within each group, so the groups of the row header
 * stay together. The empty rows the model adds below the data always stay at the end.
 * 
 * View rows (as the JTable sees them) are turned into model rows by modelIndex, model rows into
 * view rows by getModelToView. A right click on a column header offers the numerical row filter
 * (AgpFilterSel) and the column selection (AgpCodeSel).
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	private static final long serialVersionUID = 1L;

	public static final int DESCENDING = -1;
	public static final int NOT_SORTED = 0;
	public static final int ASCENDING = 1;

	private AgpTableModel tableModel;
	private AgpDataView agpDataView;
	private AgpDecimalFormat DF;
	private AgpMultiSpanCellTable rowHeaderTable;
	private JTableHeader tableHeader;
	private MouseAdapter headerMouseListener = new HeaderMouseListener();

	/**
	 * Preferred size of the data cells, set by the view after each font change
	 */
	private Dimension cellsPreferredSize = null;

	/**
	 * The column sorted by (model index), -1 if none
	 */
	private int sortColumn = -1;
	private int sortStatus = NOT_SORTED;

	/**
	 * viewToModel[viewRow] = modelRow for the data rows, null while not sorted or not computed
	 */
	private int[] viewToModel = null;
	private int[] modelToView = null;

	/**
	 * Creates the sorter and listens to the model
	 * 
	 * @param tableModel
	 *            the model of the view
	 */
	public TableSorter(AgpTableModel tableModel) {
		this.tableModel = tableModel;
		tableModel.addTableModelListener(this);
	}

	/**
	 * @return the model sorted by this sorter
	 */
	public AgpTableModel getTableModel() {
		return tableModel;
	}

	public void setAgpDataView(AgpDataView agpDataView) {
		this.agpDataView = agpDataView;
	}

	public AgpDataView getAgpDataView() {
		return agpDataView;
	}

	public void setDF(AgpDecimalFormat DF) {
		this.DF = DF;
	}

	public AgpDecimalFormat getDF() {
		return DF;
	}

	/**
	 * The row header is repainted when the order changes
	 */
	public void setRowHeaderTable(AgpMultiSpanCellTable rowHeaderTable) {
		this.rowHeaderTable = rowHeaderTable;
	}

	public void cellsSetPreferredSize(Dimension d) {
		cellsPreferredSize = d;
	}

	/**
	 * @return the size set by cellsSetPreferredSize, null before
	 */
	public Dimension getCellsPreferredSize() {
		return cellsPreferredSize;
	}

	public JTableHeader getTableHeader() {
		return tableHeader;
	}

	/**
	 * Installs the sorting on a header: its current default renderer is wrapped into a
	 * SortableHeaderRenderer (which draws the sort arrow) and clicks on it sort the table.
	 * 
	 * @param tableHeader
	 *            the header, may be null to detach
	 */
	public void setTableHeader(JTableHeader tableHeader) {
		if (this.tableHeader != null) {
			this.tableHeader.removeMouseListener(headerMouseListener);
			TableCellRenderer defaultRenderer = this.tableHeader.getDefaultRenderer();
			if (defaultRenderer instanceof SortableHeaderRenderer) {
				this.tableHeader.setDefaultRenderer(((SortableHeaderRenderer) defaultRenderer).tableCellRenderer);
			}
		}
		this.tableHeader = tableHeader;
		if (this.tableHeader != null) {
			this.tableHeader.addMouseListener(headerMouseListener);
			TableCellRenderer renderer = this.tableHeader.getDefaultRenderer();
			if (renderer instanceof SortableHeaderRenderer) {
				renderer = ((SortableHeaderRenderer) renderer).tableCellRenderer;
			}
			this.tableHeader.setDefaultRenderer(new SortableHeaderRenderer(renderer));
		}
	}

	/**
	 * @return true if a column is sorted
	 */
	public boolean isSorting() {
		return sortStatus != NOT_SORTED && sortColumn != -1;
	}

	/**
	 * @param column
	 *            model column
	 * @return ASCENDING, DESCENDING or NOT_SORTED
	 */
	public int getSortingStatus(int column) {
		if (column == sortColumn) {
			return sortStatus;
		}
		return NOT_SORTED;
	}

	/**
	 * Sorts by a column
	 * 
	 * @param column
	 *            model column, -1 to switch sorting off
	 * @param status
	 *            ASCENDING, DESCENDING or NOT_SORTED
	 */
	public void setSortingStatus(int column, int status) {
		if (status == NOT_SORTED || column < 0) {
			sortColumn = -1;
			sortStatus = NOT_SORTED;
		} else {
			sortColumn = column;
			sortStatus = status;
		}
		clearSortingState();
		fireTableDataChanged();
		sortingStatusChanged();
	}

	private void sortingStatusChanged() {
		if (tableHeader != null) {
			tableHeader.repaint();
		}
		if (rowHeaderTable != null) {
			rowHeaderTable.repaint();
		}
	}

	private void clearSortingState() {
		viewToModel = null;
		modelToView = null;
	}

	/**
	 * Builds the order of the data rows
	 */
	private int[] getViewToModel() {
		if (viewToModel == null) {
			int nRow = tableModel.getNRow();
			viewToModel = new int[nRow];
			for (int i = 0; i < nRow; i++) {
				viewToModel[i] = i;
			}
			if (isSorting() && sortColumn < tableModel.getColumnCount()) {
				sortRows(viewToModel, nRow);
			}
			modelToView = new int[nRow];
			for (int i = 0; i < nRow; i++) {
				modelToView[viewToModel[i]] = i;
			}
		}
		return viewToModel;
	}

	/**
	 * Sorts the data rows by the sorted column, within blocks of one row group each when the rows
	 * are grouped.
	 */
	private void sortRows(int[] rows, int nRow) {
		AgpDataCube cube = agpDataView != null ? agpDataView.getAgpDataCube() : null;
		int blockLen = nRow;
		if (cube != null && cube.getNMerged(AgpDataView.VERTICAL_DIM_GROUP) != 0
				&& cube.getViewDimLen(AgpDataView.VERTICAL_DIM) > 0) {
			blockLen = cube.getViewDimLen(AgpDataView.VERTICAL_DIM);
		}
		// The keys are read once per row; reading them inside the comparator would move the cube's
		// indices back and forth.
		final Object[] keys = new Object[nRow];
		final boolean compareStrings = tableModel.getColumnClass(sortColumn) == String.class;
		for (int iRow = 0; iRow < nRow; iRow++) {
			if (compareStrings) {
				Object o = tableModel.getValueAt(iRow, sortColumn);
				keys[iRow] = o == null ? "" : o.toString();
			} else {
				// getFirstFloat gives NaN for text cells (acronyms)
				keys[iRow] = tableModel.getFirstFloat(iRow, sortColumn);
			}
		}
		final int direction = sortStatus;
		Comparator<Integer> comparator = new Comparator<Integer>() {
			@Override
			public int compare(Integer r1, Integer r2) {
				int result;
				if (compareStrings) {
					result = ((String) keys[r1]).compareToIgnoreCase((String) keys[r2]);
				} else {
					float f1 = (Float) keys[r1];
					float f2 = (Float) keys[r2];
					// Empty cells (NaN) go to the end in both directions.
					if (Float.isNaN(f1) && Float.isNaN(f2)) {
						return r1 - r2;
					} else if (Float.isNaN(f1)) {
						return 1;
					} else if (Float.isNaN(f2)) {
						return -1;
					}
					result = Float.compare(f1, f2);
				}
				if (result == 0) {
					return r1 - r2;
				}
				return result * direction;
			}
		};
		for (int start = 0; start < nRow; start += blockLen) {
			int end = Math.min(nRow, start + blockLen);
			Integer[] block = new Integer[end - start];
			for (int i = start; i < end; i++) {
				block[i - start] = rows[i];
			}
			Arrays.sort(block, comparator);
			for (int i = start; i < end; i++) {
				rows[i] = block[i - start];
			}
		}
	}

	/**
	 * @param viewIndex
	 *            row as shown
	 * @return the row of the model
	 */
	public int modelIndex(int viewIndex) {
		if (!isSorting()) {
			return viewIndex;
		}
		int[] v2m = getViewToModel();
		if (viewIndex >= 0 && viewIndex < v2m.length) {
			return v2m[viewIndex];
		}
		return viewIndex;
	}

	/**
	 * @param modelIndex
	 *            row of the model
	 * @return the row as shown
	 */
	public int getModelToView(int modelIndex) {
		if (!isSorting()) {
			return modelIndex;
		}
		getViewToModel();
		if (modelIndex >= 0 && modelIndex < modelToView.length) {
			return modelToView[modelIndex];
		}
		return modelIndex;
	}

	// TableModel interface, passed on to the model with the rows mapped

	@Override
	public int getRowCount() {
		return tableModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return tableModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return tableModel.getColumnClass(column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return tableModel.isCellEditable(modelIndex(row), column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(modelIndex(row), column);
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		tableModel.setValueAt(aValue, modelIndex(row), column);
	}

	/**
	 * A change of the model invalidates the order; a structure change also ends the sorting.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			sortColumn = -1;
			sortStatus = NOT_SORTED;
		}
		clearSortingState();
		if (isSorting()) {
			fireTableDataChanged();
			return;
		}
		fireTableChanged(e == null ? new TableModelEvent(this) : new TableModelEvent(this, e.getFirstRow(),
				e.getLastRow(), e.getColumn(), e.getType()));
	}

	/**
	 * Sorts on a left click, opens the column menu on a right click
	 */
	private class HeaderMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			JTableHeader h = (JTableHeader) e.getSource();
			TableColumnModel columnModel = h.getColumnModel();
			int viewColumn = h.columnAtPoint(e.getPoint());
			if (viewColumn == -1) {
				return;
			}
			int column = columnModel.getColumn(viewColumn).getModelIndex();
			if (SwingUtilities.isRightMouseButton(e)) {
				showColumnMenu(h, e, column);
				return;
			}
			if (e.getClickCount() != 1) {
				return;
			}
			int status = getSortingStatus(column);
			// ascending -> descending -> not sorted
			if (status == NOT_SORTED) {
				status = ASCENDING;
			} else if (status == ASCENDING) {
				status = DESCENDING;
			} else {
				status = NOT_SORTED;
			}
			setSortingStatus(column, status);
		}
	}

	/**
	 * The menu of a column header: filter rows by the values of the column, select columns
	 */
	private void showColumnMenu(JComponent invoker, MouseEvent e, final int column) {
		if (agpDataView == null) {
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		JMenuItem mi;
		if (agpDataView.getAgpDataCube().getNMerged(AgpDataView.VERTICAL_DIM_GROUP) == 0
				&& agpDataView.getAgpDataCube().getType() == AgpDataCube.FLOAT) {
			mi = new JMenuItem("Filter rows by this column ..");
			mi.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					new AgpFilterSel(getFrame(), "Filter rows", tableModel, column);
				}
			});
			menu.add(mi);
		}
		mi = new JMenuItem("Sort ascending");
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				setSortingStatus(column, ASCENDING);
			}
		});
		menu.add(mi);
		mi = new JMenuItem("Sort descending");
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				setSortingStatus(column, DESCENDING);
			}
		});
		menu.add(mi);
		mi = new JMenuItem("Unsorted");
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				setSortingStatus(-1, NOT_SORTED);
			}
		});
		menu.add(mi);
		menu.addSeparator();
		mi = new JMenuItem("Select columns ..");
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				agpDataView.invokeAgpCodeSelFromBox(AgpDataView.HORIZONTAL_DIM);
			}
		});
		menu.add(mi);
		menu.show(invoker, e.getX(), e.getY());
	}

	/**
	 * Frame for dialogs opened from the header
	 */
	Frame getFrame() {
		if (agpDataView != null && agpDataView.getMyAgpSpread() != null) {
			return agpDataView.getMyAgpSpread().getFrame();
		}
		return null;
	}

	/**
	 * Wraps the header renderer of the view and adds the sort arrow of the column
	 */
	public class SortableHeaderRenderer implements TableCellRenderer {
		private TableCellRenderer tableCellRenderer;
		private int preferredWidth = -1;
		private SorterPanel sorterPanel = new SorterPanel();

		public SortableHeaderRenderer(TableCellRenderer tableCellRenderer) {
			this.tableCellRenderer = tableCellRenderer;
		}

		/**
		 * The width the next rendered header cell is laid out to (a column, or a whole column
		 * group)
		 */
		public void setPreferredWidth(int width) {
			preferredWidth = width;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c = tableCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);
			int modelColumn = column;
			if (table != null && column >= 0 && column < table.getColumnCount()) {
				modelColumn = table.convertColumnIndexToModel(column);
			}
			// The group row (-2) spans several columns and is not sorted.
			int status = row == -2 ? NOT_SORTED : getSortingStatus(modelColumn);
			sorterPanel.set(c, status, preferredWidth);
			return sorterPanel;
		}

		/**
		 * Panel holding the rendered header cell and the sort arrow
		 */
		public class SorterPanel extends JPanel {
			private static final long serialVersionUID = 1L;
			private Component cell;
			private JLabel arrow = new JLabel();
			private int width;

			SorterPanel() {
				super(new BorderLayout());
				arrow.setOpaque(false);
			}

			void set(Component c, int status, int width) {
				removeAll();
				cell = c;
				this.width = width;
				add(c, BorderLayout.CENTER);
				if (status != NOT_SORTED) {
					arrow.setIcon(new Arrow(status == DESCENDING, c.getFont() != null ? c.getFont().getSize() : 10));
					add(arrow, BorderLayout.EAST);
				}
				setBackground(c.getBackground());
				if (c instanceof JComponent) {
					setToolTipText(((JComponent) c).getToolTipText());
					setBorder(((JComponent) c).getBorder());
					((JComponent) c).setBorder(null);
				}
			}

			/**
			 * @return the pdf link of the rendered cell, "" if none
			 */
			public String getPdfLink() {
				if (cell instanceof AgpCellRenderer.MultilineHeader) {
					String s = ((AgpCellRenderer.MultilineHeader) cell).getPdfLink();
					return s == null ? "" : s;
				}
				return "";
			}

			@Override
			public Dimension getPreferredSize() {
				Dimension d = cell != null ? cell.getSize() : new Dimension(0, 0);
				if (d.height <= 0 && cell != null) {
					d = cell.getPreferredSize();
				}
				int w = width > 0 ? width : d.width;
				return new Dimension(w, d.height);
			}
		}
	}

	/**
	 * The sort arrow: a small triangle pointing up (ascending) or down (descending)
	 */
	private static class Arrow implements Icon {
		private boolean descending;
		private int size;

		Arrow(boolean descending, int size) {
			this.descending = descending;
			this.size = Math.max(6, size * 2 / 3);
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color color = c == null ? null : c.getForeground();
			g.setColor(color == null ? Color.GRAY : color);
			int top = y + (getIconHeight() - size / 2) / 2;
			int bottom = top + size / 2;
			if (descending) {
				g.fillPolygon(new int[] { x, x + size, x + size / 2 }, new int[] { top, top, bottom }, 3);
			} else {
				g.fillPolygon(new int[] { x, x + size, x + size / 2 }, new int[] { bottom, bottom, top }, 3);
			}
		}

		@Override
		public int getIconWidth() {
			return size + 2;
		}

		@Override
		public int getIconHeight() {
			return size;
		}
	}
}
