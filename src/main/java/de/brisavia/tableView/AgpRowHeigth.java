package de.brisavia.tableView;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;

/**
 * Class to deal with row height resizing in the row header of the table.
 */
public class AgpRowHeigth extends MouseInputAdapter implements Serializable, ContainerListener {
    private static final long serialVersionUID = 1L;
    private JTable RowHeaderTable;
    private JTable JViewPortTable;
    private boolean enabled;
    private int startY;
    private int startHeight;
    private AgpDataView myAgpDataView;

    /**
     * Constructs a row height resizer.
     * 
     * @param rowHeaderTable
     *            the row header table whose rows are resized
     * @param myTable
     *            the table in the viewport that gets the same row height
     * @param parent
     *            the data view that stores the row height
     */
    public AgpRowHeigth(AgpMultiSpanCellTable rowHeaderTable, AgpJTable myTable, AgpDataView parent) {
        RowHeaderTable = rowHeaderTable;
        JViewPortTable = myTable;
        RowHeaderTable.addContainerListener(this);
        myAgpDataView = parent;
    }

    // Configuration
    /**
     * Enables or disables the row resizer for its base component.
     * 
     * @param what
     *            new state of the resizer.
     */
    public void setEnabled(boolean what) {
        if (enabled == what)
            return;

        enabled = what;
        if (enabled) {
            addListeners();
        } else {
            removeListeners();
        }
    }

    /** Add listeners to base component. */
    protected void addListeners() {
        if (RowHeaderTable != null) {
            RowHeaderTable.addMouseListener(this);
            RowHeaderTable.addMouseMotionListener(this);
        }
    }

    /** Remove listeners from base component. */
    protected void removeListeners() {
        if (RowHeaderTable != null) {
            RowHeaderTable.removeMouseListener(this);
            RowHeaderTable.removeMouseMotionListener(this);
        }
    }

    /**
     * Hook for looking up the components after a containment change; does nothing here.
     */
    protected void lookupComponents() {
    }

    // Listeners
    // @see ContainerListener
    public void componentAdded(ContainerEvent e) {
        // Both containment changes are handled alike, so adding a component re-registers the
        // listeners just as removing one does.
        componentRemoved(e);
    }

    public void componentRemoved(ContainerEvent e) {
        // Listeners are removed before lookupComponents and added back after it, so an enabled
        // resizer never stays registered twice on the row header.
        if (enabled)
            removeListeners();
        lookupComponents();
        if (enabled)
            addListeners();
    }

    // Resize behavior
    // Support
    /** Resize cursor image. */
    private static final Cursor RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    /** Default cursor image. */
    private static final Cursor DEFAULT = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /** Cursor change flag. */
    private Cursor oldCursor;

    /** Distance in pixels from the row border within which the resize cursor is shown. */
    private static final double CHECK = 3.0;

    /** row/col and mouse snapshot data. */
    int rrow, ccol;

    private boolean active;

    // Events
    // @see MouseListener
    public void mouseExited(MouseEvent e) {
        // Restores the cursor saved when the resize cursor was set, so leaving the header
        // mid-hover does not keep the resize shape.
        if (oldCursor != null) {
            RowHeaderTable.setCursor(oldCursor);
            oldCursor = null;
        }
    }

    // @see MouseListener
    public void mouseEntered(MouseEvent e) {
        mouseMoved(e);
    }

    // @see MouseMotionListener
    public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        int row = RowHeaderTable.rowAtPoint(p);
        int col = RowHeaderTable.columnAtPoint(p);
        // The cursor only changes within CHECK (3) pixels of the top edge of the hovered cell. A
        // row starting at y=40 reacts to y from 37 to 43.
        if (Math.abs(RowHeaderTable.getCellRect(row, col, true).getBounds().getY() - (e.getY())) <= CHECK) {
            // Only row 1 can be resized, so any other row near its edge gets the default cursor
            // back.
            if (row != 1) {
                if (oldCursor != null) {
                    RowHeaderTable.setCursor(DEFAULT);
                    oldCursor = null;
                }
            } else {
                if (oldCursor == null) {
                    oldCursor = RowHeaderTable.getCursor();
                    RowHeaderTable.setCursor(RESIZE_CURSOR);
                }
            }
        } else if (oldCursor != null) {
            RowHeaderTable.setCursor(DEFAULT);
            oldCursor = null;
        }
    }

    // @see MouseListener
    public void mousePressed(MouseEvent e) {
        Point p = e.getPoint();
        rrow = RowHeaderTable.rowAtPoint(p);
        ccol = RowHeaderTable.columnAtPoint(p);

        if (rrow == 1 && Math.abs(RowHeaderTable.getCellRect(rrow, ccol, true).getY() - e.getY()) <= CHECK) {
            // startY is the top of row 1, not the press position. The drag height is the row top
            // plus the pointer offset: top 16, height 16, dragged to y=40 gives 16 + (40 - 16) =
            // 40.
            startY = (int) RowHeaderTable.getCellRect(rrow, ccol, true).getY();
            startHeight = (int) RowHeaderTable.getCellRect(rrow, ccol, true).getHeight();
            active = true;
            if (oldCursor == null) {
                oldCursor = RowHeaderTable.getCursor();
                RowHeaderTable.setCursor(RESIZE_CURSOR);
            }
        }
    }

    public void mouseReleased(MouseEvent e) {
        // Only ends the drag. The cursor is reset by the next move or exit.
        active = false;
    }

    // @see MouseMotionListener
    public void mouseDragged(MouseEvent e) {
        if (!active)
            return;

        int newHeight = startHeight + (e.getY() - startY);
        if (newHeight <= 0)
            return;
        // setRowHeight(int) applies to every row of a table. Both tables get the same value so
        // header rows stay aligned with data rows.
        RowHeaderTable.setRowHeight(newHeight);
        JViewPortTable.setRowHeight(newHeight);
        RowHeaderTable.revalidate();
        JViewPortTable.revalidate();
        // The new height is stored under row index 1 in the data view, the only row this class
        // resizes.
        myAgpDataView.setViewOptions_Row_Hight(1, newHeight);
    }

}
