package de.brisavia.tableView;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JToolTip;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table header drawn by GroupableTableHeaderUI.
 */
public class GroupableTableHeader extends JTableHeader {
	private static final long serialVersionUID = 1L;
	public static final String uiClassID = "GroupableTableHeaderUI";

	int nCols;
	AgpDataView ADV = null;

	/**
	 * Opens the PDF linked to the header column under the mouse, if any, and
	 * returns the default tooltip.
	 */
	public JToolTip createToolTip() {
		// Building a tooltip also opens the PDF linked to the hovered header column. The renderer
		// is asked with row 0 only to get its component.
		Point p = getMousePosition(); // current mouse position relative to the header
		int hitColumnIndex = p == null ? -1 : columnAtPoint(p);
		if (hitColumnIndex != -1) {
			TableColumn c = getColumnModel().getColumn(hitColumnIndex);
			Object o = c.getHeaderValue();
			TableCellRenderer renderer = c.getHeaderRenderer();

			if (renderer == null) {
				renderer = getDefaultRenderer();
			}
			if (renderer != null) {
				Component component = renderer.getTableCellRendererComponent(getTable(), o, true, true, 0,
						hitColumnIndex);
				if (component instanceof TableSorter.SortableHeaderRenderer.SorterPanel) {
					TableSorter.SortableHeaderRenderer.SorterPanel sp = (TableSorter.SortableHeaderRenderer.SorterPanel) component;
					AgpPdfViewFrame.showPdf(sp.getPdfLink());
				}
			}
		}

		return super.createToolTip();
	}

	public GroupableTableHeader() {
		// The UI is installed here so headers are painted by GroupableTableHeaderUI.
		setUI(new GroupableTableHeaderUI());
	}

	public GroupableTableHeader(TableColumnModel cm) {
		super(cm);
		setUI(new GroupableTableHeaderUI());
	}

	/**
	 * A look and feel update (font changes of the views) keeps the grouped painting.
	 */
	@Override
	public void updateUI() {
		setUI(new GroupableTableHeaderUI());
	}

	public void setColumnsPerHeader(int nCols) {
		this.nCols = nCols;
	}

	public void setAgpDataView(AgpDataView ADV) {
		this.ADV = ADV;
	}

	public String getColumnGroupValue(int iGroup) {
		// A group index is looked up as a code of cube dimension 2.
		return ADV.getAgpDataCube().getCodeSel(2, iGroup);
	}

	public int getColumnsPerHeader() {
		return nCols;
	}

	@Override
	public void setReorderingAllowed(boolean reorderingAllowed) {
		super.setReorderingAllowed(reorderingAllowed);
	}

	@Override
	protected void initializeLocalVars() {
		super.initializeLocalVars();
		// initializeLocalVars runs while JTableHeader is constructed, so reordering starts off.
		// setReorderingAllowed can still turn it on later.
		reorderingAllowed = false; // column reordering is disabled by default
	}

}
