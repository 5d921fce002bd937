package de.brisavia.tableView;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableColumn;

/**
 * Lets the user drag the right border of a row header column to make it wider or narrower (the
 * counterpart of AgpRowHeigth for the width). While dragging only the column is resized; on
 * release the view wraps its codes to the new width and stores it as a view option.
 */
public class AgpRowHeaderResizer extends MouseInputAdapter {

	/** Distance in pixels from the column border within which the resize cursor is shown */
	private static final int CHECK = 3;
	private static final Cursor RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	private JScrollPane scrollPane;
	private AgpDataView agpDataView;
	private JTable rowHeaderTable;
	private boolean enabled = false;

	private Cursor oldCursor = null;
	private TableColumn resizingColumn = null;
	private int resizingModelColumn = -1;
	private int startX;
	private int startWidth;

	/**
	 * @param scrollPane
	 *            the scroll pane of the table, its row header view is the row header table
	 * @param agpDataView
	 *            the view owning the table
	 */
	public AgpRowHeaderResizer(JScrollPane scrollPane, AgpDataView agpDataView) {
		this.scrollPane = scrollPane;
		this.agpDataView = agpDataView;
		this.rowHeaderTable = agpDataView.getRowHeaderTable();
	}

	/**
	 * Switches the resizing on or off
	 */
	public void setEnabled(boolean what) {
		if (enabled == what || rowHeaderTable == null) {
			return;
		}
		enabled = what;
		if (enabled) {
			rowHeaderTable.addMouseListener(this);
			rowHeaderTable.addMouseMotionListener(this);
		} else {
			rowHeaderTable.removeMouseListener(this);
			rowHeaderTable.removeMouseMotionListener(this);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the column whose right border is near the point, -1 if none
	 */
	private int getResizingColumn(Point p) {
		int x = 0;
		for (int iCol = 0; iCol < rowHeaderTable.getColumnCount(); iCol++) {
			x += rowHeaderTable.getColumnModel().getColumn(iCol).getWidth();
			if (Math.abs(p.x - x) <= CHECK) {
				return iCol;
			}
		}
		return -1;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (getResizingColumn(e.getPoint()) != -1) {
			if (oldCursor == null) {
				oldCursor = rowHeaderTable.getCursor();
				rowHeaderTable.setCursor(RESIZE_CURSOR);
			}
		} else if (oldCursor != null && resizingColumn == null) {
			rowHeaderTable.setCursor(oldCursor);
			oldCursor = null;
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (oldCursor != null && resizingColumn == null) {
			rowHeaderTable.setCursor(oldCursor);
			oldCursor = null;
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		int iCol = getResizingColumn(e.getPoint());
		if (iCol == -1) {
			return;
		}
		resizingColumn = rowHeaderTable.getColumnModel().getColumn(iCol);
		resizingModelColumn = resizingColumn.getModelIndex();
		startX = e.getX();
		startWidth = resizingColumn.getWidth();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (resizingColumn == null) {
			return;
		}
		int newWidth = Math.max(10, startWidth + e.getX() - startX);
		resizingColumn.setPreferredWidth(newWidth);
		resizingColumn.setWidth(newWidth);
		// The viewport of the row header follows the table's new width.
		Dimension d = rowHeaderTable.getPreferredSize();
		if (scrollPane.getRowHeader() != null) {
			scrollPane.getRowHeader().setPreferredSize(new Dimension(d.width, scrollPane.getRowHeader().getPreferredSize().height));
		}
		scrollPane.revalidate();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (resizingColumn == null) {
			return;
		}
		int newWidth = Math.max(10, startWidth + e.getX() - startX) - 3;
		resizingColumn = null;
		// With row groups the first column holds the groups, the last one the rows.
		if (rowHeaderTable.getColumnCount() > 1 && resizingModelColumn == 0) {
			agpDataView.getCodeWidth()[AgpDataView.VERTICAL_DIM_GROUP] = newWidth;
			agpDataView.setTableFont();
			agpDataView.repaint();
		} else {
			agpDataView.setViewOptions_Row_width(1, newWidth);
			agpDataView.setRowWidth(newWidth);
		}
		if (oldCursor != null) {
			rowHeaderTable.setCursor(oldCursor);
			oldCursor = null;
		}
	}
}
