package de.brisavia.tableView;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The row header of a data view. With row groups its model has two columns: the first (the row
 * group) is drawn as one merged cell over the nRows rows of each group, the second holds the row
 * codes. Without row groups it is a plain one-column table.
 */
public class AgpMultiSpanCellTable extends JTable {

	private static final long serialVersionUID = 1L;

	/**
	 * Number of rows merged into one cell of the first column (1 = no merging)
	 */
	private int nRows = 1;

	/**
	 * @param model
	 *            the row header model of the view
	 * @param nRows
	 *            the number of rows in one row group
	 */
	public AgpMultiSpanCellTable(AbstractTableModel model, int nRows) {
		super(model);
		setnRows(nRows);
		getTableHeader().setReorderingAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(false);
	}

	/**
	 * @param nRows
	 *            the number of rows in one row group
	 */
	public void setnRows(int nRows) {
		this.nRows = Math.max(1, nRows);
		repaint();
	}

	/**
	 * True for the merged group column
	 */
	boolean isSpanColumn(int column) {
		return nRows > 1 && getColumnCount() > 1 && convertColumnIndexToModel(column) == 0;
	}

	/**
	 * Keeps the merged painting when the look and feel changes
	 */
	@Override
	public void updateUI() {
		super.updateUI();
		setUI(new MultiSpanCellTableUI());
	}

	/**
	 * Paints the cells, merging the cells of a row group in the group column
	 */
	private class MultiSpanCellTableUI extends BasicTableUI {

		@Override
		public void paint(Graphics g, JComponent c) {
			Rectangle clip = g.getClipBounds();
			int rowCount = table.getRowCount();
			int colCount = table.getColumnCount();
			if (rowCount <= 0 || colCount <= 0) {
				return;
			}
			int rMin = table.rowAtPoint(clip.getLocation());
			if (rMin == -1) {
				rMin = 0;
			}
			int rMax = table.rowAtPoint(new java.awt.Point(clip.x, clip.y + clip.height - 1));
			if (rMax == -1) {
				rMax = rowCount - 1;
			}
			for (int column = 0; column < colCount; column++) {
				if (isSpanColumn(column)) {
					int gMin = rMin / nRows;
					int gMax = rMax / nRows;
					for (int group = gMin; group <= gMax; group++) {
						int first = group * nRows;
						int last = Math.min(rowCount - 1, first + nRows - 1);
						Rectangle r = table.getCellRect(first, column, true);
						r = r.union(table.getCellRect(last, column, true));
						paintCell(g, r, first, column);
					}
				} else {
					for (int row = rMin; row <= rMax; row++) {
						paintCell(g, table.getCellRect(row, column, true), row, column);
					}
				}
			}
			rendererPane.removeAll();
		}

		private void paintCell(Graphics g, Rectangle cellRect, int row, int column) {
			int spacingHeight = table.getRowMargin();
			int spacingWidth = table.getColumnModel().getColumnMargin();
			Rectangle r = new Rectangle(cellRect.x + spacingWidth / 2, cellRect.y + spacingHeight / 2,
					cellRect.width - spacingWidth, cellRect.height - spacingHeight);
			if (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column) {
				Component component = table.getEditorComponent();
				component.setBounds(r);
				component.validate();
			} else {
				TableCellRenderer renderer = table.getCellRenderer(row, column);
				Component component = table.prepareRenderer(renderer, row, column);
				rendererPane.paintComponent(g, component, table, r.x, r.y, r.width, r.height, true);
			}
			if (table.getShowHorizontalLines() || table.getShowVerticalLines()) {
				g.setColor(table.getGridColor());
				g.drawRect(cellRect.x, cellRect.y, cellRect.width - 1, cellRect.height - 1);
			}
		}
	}
}
