/*
 * Paints a Swing table header with an optional extra row of group captions above the normal column
 * captions. When the GroupableTableHeader reports a non-zero columns-per-header count, paint walks
 * the columns inside the clip, and paintCell draws each group's caption once across the summed
 * widths of its columns, then draws the column's own caption below it. The group row height comes
 * from setGroupedPreferredSize if it was called, else from the renderer's preferred height for
 * group 0; getPreferredSize adds the same height, so layout and painting agree. Both renderer
 * helpers fall back to the header's default renderer and pass row -2 for group captions and -1 for
 * column captions.
 */
package de.brisavia.tableView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/*
 * Extension to BasicTableHeaderUI that accounts for grouping of column headers
 */
public class GroupableTableHeaderUI extends BasicTableHeaderUI {

	/**
	 * Null until setGroupedPreferredSize is called; the height is then measured from the renderer
	 * instead.
	 */
	Dimension myGroupedComponentSize = null;
	
	public void setGroupedPreferredSize(Dimension d) {
		myGroupedComponentSize = d;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicTableHeaderUI#createUI(javax.swing.JComponent)
	 */
	public static ComponentUI createUI(JComponent c) {
		return new GroupableTableHeaderUI();
	}

	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicTableHeaderUI#paint(java.awt.Graphics, javax.swing.JComponent)
	 */
	@Override
	public void paint(Graphics g, JComponent c) {
		TableColumnModel cm = header.getColumnModel();
		// An empty column model paints nothing.
		if (cm.getColumnCount() <= 0) {
			return;
		}

		Rectangle clip = g.getClipBounds();
		Point left = clip.getLocation();
		Point right = new Point(clip.x + clip.width - 1, clip.y);
		// columnAtPoint returns -1 past the last column, so the left edge is clamped to 0 and the
		// right edge to the last column, e.g. 4 with 5 columns.
		int cMin = header.columnAtPoint(left);
		if (cMin == -1) {
			cMin = 0;
		}
		int cMax = header.columnAtPoint(right);
		if (cMax == -1) {
			cMax = cm.getColumnCount() - 1;
		}

		Rectangle cellRect = header.getHeaderRect(cMin);
		// Group indexes already painted in this pass, shared with paintCell, so a group spanning
		// several visible columns gets a single caption.
		Set<Integer> done = new HashSet<Integer>();
		for (int column = cMin; column <= Math.max(0, cMax); column++) {
			TableColumn aColumn = cm.getColumn(column);
			int columnWidth = aColumn.getWidth();
			cellRect.width = columnWidth;
			paintCell(done, g, cellRect, column);
			cellRect.x += columnWidth;
		}

		// Remove all components in the rendererPane.
		rendererPane.removeAll();
	}

	private void paintCell(Set<Integer> done, Graphics g, Rectangle cellRect, int columnIndex) {
		Component component;
		GroupableTableHeader GTH = (GroupableTableHeader) header;

		int nColsInGroup = GTH.getColumnsPerHeader(); 
		int groupHeight = 0;
		@SuppressWarnings("unused")
		int firstIndex;
		@SuppressWarnings("unused")
		int lastIndex;
		// With no grouping, groupHeight stays 0 and each caption is drawn at the top.
		if (nColsInGroup == 0) {
			firstIndex = columnIndex;
			lastIndex = columnIndex;
		} else {
			if (myGroupedComponentSize == null) {
			   groupHeight = getGroupedHeaderRenderer(0, 0).getPreferredSize().height;
			} else {
				groupHeight = myGroupedComponentSize.height;
			}
			// For example, with 3 columns per group, column 7 is in group 2, which spans columns 6
			// to 8.
			int iGroup = columnIndex/nColsInGroup; 
			firstIndex = iGroup * nColsInGroup;
			lastIndex = (iGroup + 1) * nColsInGroup - 1;
			
			if (done.contains(iGroup)) {
				// column group was already drawn
			} else {

				// determine total size of column group
				TableColumnModel cm = header.getColumnModel();
				int totWidth = 0;
				for (int i=firstIndex; i<lastIndex+1; i++) {
					totWidth += cm.getColumn(i).getWidth();
				}
				
				// A sortable renderer is given the group width here and is set back to the column
				// width before the column caption is drawn.
				TableCellRenderer renderer = header.getDefaultRenderer();
				if (renderer instanceof TableSorter.SortableHeaderRenderer) {
					((TableSorter.SortableHeaderRenderer) renderer).setPreferredWidth(totWidth);
				}

				// paint groupFirstIndex column header
				component = getGroupedHeaderRenderer(iGroup, columnIndex);
				// The group caption starts at the x of the group's first column even when that
				// column lies outside the clip.
				rendererPane.paintComponent(g, component, header, 
						header.getHeaderRect(firstIndex).x, cellRect.y, totWidth, groupHeight,
						true);
				done.add(iGroup);
			}
		}
		
		// paint individual column headers
		component = getHeaderRenderer(columnIndex);

		TableCellRenderer renderer = header.getDefaultRenderer();
		if (renderer instanceof TableSorter.SortableHeaderRenderer) {
			((TableSorter.SortableHeaderRenderer) renderer).setPreferredWidth(cellRect.width);
		}

		component = getHeaderRenderer(columnIndex);
		// Width is forced to the column width, keeping the renderer's own preferred height.
		component.setPreferredSize(new Dimension(cellRect.width, component.getPreferredSize().height));
		// Drawn below the group row, offset by groupHeight.
		rendererPane.paintComponent(g, component, header, cellRect.x, cellRect.y+groupHeight,
				cellRect.width, component.getPreferredSize().height, true);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.plaf.basic.BasicTableHeaderUI#getPreferredSize(javax.swing.JComponent)
	 */
	@Override
	public Dimension getPreferredSize(JComponent c) {
		// Returns null for an empty column model.
		if (header.getColumnModel().getColumnCount() == 0) {
			return null;
		}

		GroupableTableHeader GTH = (GroupableTableHeader) header;
		// Height is taken from column 0's caption only.
		Component comp = getHeaderRenderer(0);
		TableColumnModel cm = header.getColumnModel();
	    int totWidth = 0;
		for (int iCol=0; iCol<cm.getColumnCount(); iCol++) {
			totWidth += cm.getColumn(iCol).getWidth();
		}
		
		long width = totWidth;

		if (width > Integer.MAX_VALUE) {
			width = Integer.MAX_VALUE;
		}

		int height = comp.getPreferredSize().height;
		// Adds the same group row height that paintCell uses.
		if (GTH.getColumnsPerHeader() > 0) {
			if (myGroupedComponentSize == null) {
				height += getGroupedHeaderRenderer(0, 0).getPreferredSize().height;
			} else {
				height += myGroupedComponentSize.height;
			}
		}

		return new Dimension((int) width, height);
	}
	
	/**
	 * Returns null when the model has no columns.
	 */
	private Component getHeaderRenderer(int colindex) {
        if (header.getColumnModel().getColumnCount() == 0) {
        	return null;
        }
		TableColumn column = header.getColumnModel().getColumn(colindex);
	    TableCellRenderer renderer = column.getHeaderRenderer();
        if (renderer == null) {
            renderer = header.getDefaultRenderer();
        }
        return renderer.getTableCellRendererComponent(header.getTable(), column.getHeaderValue(),
        		false, false, -1, colindex);
	}
	
	private Component getGroupedHeaderRenderer(int iGroup, int colindex) {
		// Caption text comes from the group index; the renderer comes from the given column.
		String value = ((GroupableTableHeader) header).getColumnGroupValue(iGroup);
	    TableColumn column = header.getColumnModel().getColumn(colindex);
        TableCellRenderer renderer = column.getHeaderRenderer();
        if (renderer == null) {
            renderer = header.getDefaultRenderer();
        }
        return renderer.getTableCellRendererComponent(header.getTable(), value, 
        		false, false, -2, colindex);
	}


}
