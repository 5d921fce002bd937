package de.brisavia.tableView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

/**
 * The JTable of a data view. Its model is the view's TableSorter. Ctrl+C copies the selected cells
 * (with their row and column names) through the view; in editable cubes each column may bring its
 * own cell editor from the cube. The tooltip of a cell names its row and column.
 */
public class AgpJTable extends JTable {

	private static final long serialVersionUID = 1L;

	private AgpDataView agpDataView;
	private TableSorter sorter;

	/**
	 * @param sorter
	 *            the model
	 * @param agpDataView
	 *            the view showing this table
	 */
	public AgpJTable(TableSorter sorter, AgpDataView agpDataView) {
		super(sorter);
		this.sorter = sorter;
		this.agpDataView = agpDataView;
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
				"agpCopy");
		getActionMap().put("agpCopy", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				AgpJTable.this.agpDataView.copyToClipBoard(true);
			}
		});
		setToolTipText("");
	}

	/**
	 * @return the sorter (the model of this table)
	 */
	public TableSorter getSorter() {
		return sorter;
	}

	/**
	 * In an editable cube the cube's editor for the column is used when it has one.
	 */
	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		if (cube.isEditable()) {
			int modelColumn = convertColumnIndexToModel(column);
			TableCellEditor editor = null;
			if (cube.getNMerged(AgpDataView.HORIZONTAL_DIM_GROUP) == 0) {
				editor = cube.getDefaultEditor(modelColumn);
			}
			if (editor != null) {
				return editor;
			}
		}
		return super.getCellEditor(row, column);
	}

	/**
	 * The tooltip of a data cell: "row / column: value"
	 */
	@Override
	public String getToolTipText(MouseEvent e) {
		int row = rowAtPoint(e.getPoint());
		int col = columnAtPoint(e.getPoint());
		if (row == -1 || col == -1) {
			return null;
		}
		AgpTableModel model = sorter.getTableModel();
		int modelRow = sorter.modelIndex(row);
		int modelCol = convertColumnIndexToModel(col);
		if (modelRow >= model.getNRow()) {
			return null;
		}
		String value = model.getStringValueAt(modelRow, modelCol);
		if (value == null) {
			return null;
		}
		Object rowName = agpDataView.getRowMergeModel().getValueAt(row, agpDataView.getRowMergeModel().getColumnCount() - 1);
		String colName = model.getColumnName(modelCol);
		StringBuilder b = new StringBuilder();
		if (agpDataView.getRowMergeModel().getColumnCount() > 1) {
			Object group = agpDataView.getRowMergeModel().getValueAt(row, 0);
			if (group != null) {
				b.append(group.toString().replace('\n', ' ')).append(" . ");
			}
		}
		if (rowName != null) {
			b.append(rowName.toString().replace('\n', ' '));
		}
		b.append(" / ");
		if (agpDataView.getAgpDataCube().getNMerged(AgpDataView.HORIZONTAL_DIM_GROUP) != 0) {
			int nCols = Math.max(1, agpDataView.getAgpDataCube().getViewDimLen(AgpDataView.HORIZONTAL_DIM));
			b.append(agpDataView.getAgpDataCube().getCodeSel(AgpDataView.HORIZONTAL_DIM_GROUP, modelCol / nCols)
					.replace('\n', ' ')).append(" . ");
		}
		b.append(colName == null ? "" : colName.replace('\n', ' '));
		b.append(": ").append(value.replace('\n', ' '));
		return b.toString();
	}
}
