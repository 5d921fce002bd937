package de.brisavia.tableView;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.table.TableCellRenderer;

/**
 * The cell renderer puts the data together for display. It is used everywhere except when editing a cell
 * 
 */
public class AgpCellRenderer implements TableCellRenderer {

	// unfortunately Jtable does not support multi row headers directly
	// we have to use our own jtextfields (with multiple lines)
	// and set them manually
	MultilineHeader mll;

	JScrollPane scrollPane;

	// we also have to know wether we are used for parentCols dimension or not,
	// because that needs special treatment
	// this is 3 for parentcols, is a normal cell otherwise -1
	int dim = -1;

	// the size of a normal cell (for caching only)
	Dimension normalSize;

	Dimension headerSize;

	AgpDataView agpDataView;
	AgpDataCube agpDataCube;

	/**
	 * The constructor
	 *
	 * @param agpDataView
	 *            The DataViewTable with the cell to render
	 */
	public AgpCellRenderer(AgpDataView agpDataView) {
		super();
		this.agpDataView = agpDataView;
		this.agpDataCube = agpDataView.getAgpDataCube();
		this.mll = new MultilineHeader();

	}

	/**
	 * Set known preferred heights (for better usage of time in getTableCellRendererComponent)
	 */
	public void setPreferredSize(Dimension size) {

		// Cached so every render call can reuse a size already known.
		normalSize = size;
	}

	/**
	 * Set known preferred heights (for better usage of time in getTableCellRendererComponent)
	 */
	public void setPreferredGroupSize(Dimension size) {

		headerSize = size;
	}

	/**
	 * Set the dimension
	 *
	 * @param dim
	 *            The dimension number
	 */
	public void setDimension(int dim) {

		this.dim = dim;
	}

	/**
	 * Render a cell with its correct color, alignment, etc
	 *
	 * @param table
	 *            The table to use
	 * 
	 * @param value
	 *            The objet to render
	 * 
	 * @param isSelected
	 *            Is the cell selected?
	 * 
	 * @param hasFocus
	 *            Has the cell the focus?
	 * 
	 * @param row
	 *            The row number
	 * 
	 * @param col
	 *            The column number
	 * 
	 * @return The render component to use
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int col) {

		// The single MultilineHeader is reused for every cell. Any property not set on a path
		// keeps its value from the previously rendered cell, including colours and tooltip when
		// value is null.
		if (value == null) {
			mll.setText(null);
			return mll;
		}
		mll.setText((String) value);
		mll.setFont(table.getFont());

		// When dimension 0 is merged, rows are folded into the length of dimension 1. For example,
		// with length 5, row 7 becomes 2. Java keeps the sign, so -2 stays -2 for the header check
		// below.
		if (agpDataCube.getNMerged(0) != 0 && agpDataCube.getViewDimLen(1) != 0)
			row %= agpDataCube.getViewDimLen(1);

		// overwrite with customized colors
		if (agpDataView.getAgpDataCube().isSelectedWhileAllVisible(row)
				&& !agpDataView.getAgpDataCube().isOnlySelectionVisible())
			mll.setForeground(agpDataView.getMyAgpColors().getCellSelectedForeground());
		else
			mll.setForeground(agpDataView.getMyAgpColors().getTableHeaderForeground());
		String tooltip = "";
		if (dim == 3) {
			// Row 1 of a column header with merged dimension 2 shows dimension 2 information.
			// Other header rows use dimension 3.
			if (row == 1 && agpDataView.getAgpDataCube().getNMerged(2) > 0) { // row and a more than
																// one column header?
				tooltip = agpDataView.getTooltip(2, col);
			} else
				tooltip = agpDataView.getTooltip(3, col);
		} else {
			// Column 1, or a view without merged dimension 0, describes dimension 1. Otherwise
			// dimension 0 is used.
			if (col == 1 || agpDataView.getAgpDataCube().getNMerged(0) == 0)
				tooltip = agpDataView.getTooltip(1, row);
			else
				tooltip = agpDataView.getTooltip(0, row);

			int style = agpDataView.getAgpDataCube().getStyle(row, col);
			// Style 1 takes precedence over aggregation type 2 when choosing the background.
			if (style == 1) // bold?
				mll.setBackground(agpDataView.getMyAgpColors().getCellBoldBackground());
			else if (agpDataView.getAgpDataCube().getAggreg(row, col) == 2) // is aggregation ?
				mll.setBackground(agpDataView.getMyAgpColors().getCellAggregBackground());
			else
				mll.setBackground(agpDataView.getMyAgpColors().getTableHeaderBackground());
		}
		mll.setToolTipText(tooltip);

		String pdfLink = "";
		if (dim == 3) {
			if (row == 1 && agpDataView.getAgpDataCube().getNMerged(2) > 0) { // more than one column header?
				pdfLink = agpDataView.getPdf(2, col);
			} else {
				pdfLink = agpDataView.getPdf(3, col);
			}

		} else {
			if (col == 1 || agpDataView.getAgpDataCube().getNMerged(0) == 0) {
				pdfLink = agpDataView.getPdf(1, row);
			} else {
				pdfLink = agpDataView.getPdf(0, row);
			}

		}

		// Set path to pdf document (If any).
		mll.setPdfLink(pdfLink);

		// centered?
		if (dim == 3)
			mll.setAlignmentX(0.5f);

		// row -2 uses the header size
		if (row == -2)
			mll.setSize(headerSize);
		else {
			// pass on chached preferred size
			if (normalSize != null)
				mll.setSize(normalSize);
		}
		return mll;
	}

	// text area showing multiline header text
	public class MultilineHeader extends JTextArea {
		private static final long serialVersionUID = 1L;
		private String pdfLink = null;

		void setPdfLink(String s) {

			pdfLink = s;
		}

		String getPdfLink() {

			return pdfLink;
		}

		public MultilineHeader() {
			super();
		}

		/**
		 * JTextArea's constructor and each look-and-feel change call updateUI. Wrapping, read-only
		 * mode and table-header colours are therefore reapplied whenever the UI is reinstalled.
		 */
		public void updateUI() {
			super.updateUI();
			setLineWrap(true);
			setWrapStyleWord(true);

			// Without a highlighter, text selection is not painted.
			setHighlighter(null);
			setEditable(false);

			// from jtableheader
			LookAndFeel.installColorsAndFont(this, "TableHeader.background",
					"TableHeader.foreground", "TableHeader.font");

			// from JComp
			LookAndFeel.installBorder(this, "TableHeader.cellBorder");
		}
	}

}
