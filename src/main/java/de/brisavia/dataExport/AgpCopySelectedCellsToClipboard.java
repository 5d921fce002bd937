package de.brisavia.dataExport;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpTableModel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Copies the whole table of a view to the system clipboard as tab-separated text, for pasting
 * into a spreadsheet: for each chosen item of the outer dimensions (view dims 4 and up, the
 * combo boxes) a line "dimension text TAB code", then the column header line ("group.column"
 * with column groups) and one line per row with data, row codes first ("group.row" with row
 * groups). It moves the cube's data index through the outer dimensions; AgpDataView restores it
 * afterwards.
 */
public class AgpCopySelectedCellsToClipboard {

	private AgpDataView agpDataView;
	private AgpDataCube adc;

	/**
	 * @param agpDataView
	 *            the view whose table is copied
	 */
	public AgpCopySelectedCellsToClipboard(AgpDataView agpDataView) {
		this.agpDataView = agpDataView;
		this.adc = agpDataView.getAgpDataCube();
	}

	/**
	 * Puts the table on the system clipboard.
	 */
	public void copyToClipBoard() {
		String text = getText();
		StringSelection myContent = new StringSelection(text);
		Clipboard myClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		myClipboard.setContents(myContent, myContent);
	}

	/**
	 * @return the table as tab-separated text
	 */
	public String getText() {
		StringBuffer b = new StringBuffer(64000);
		appendSlices(adc.getNViewportDim() - 1, b);
		return b.toString();
	}

	/**
	 * Walks the chosen items of the outer view dims from the outermost inwards and writes the
	 * table of dims 0 to 3 for each.
	 */
	private void appendSlices(int viewDim, StringBuffer b) {
		if (viewDim > 3) {
			ArrayList<Integer> curSel = adc.getSelItems(viewDim);
			if (curSel == null || adc.getViewDimLen(viewDim) == 0) {
				appendSlices(viewDim - 1, b);
				return;
			}
			for (int iSel : curSel) {
				adc.setIndexSel(viewDim, iSel);
				b.append(clean(adc.getTextViewDim(viewDim))).append('\t')
						.append(clean(adc.getCodeSel(viewDim, iSel))).append('\n');
				appendSlices(viewDim - 1, b);
			}
			return;
		}
		appendTable(b);
	}

	private void appendTable(StringBuffer b) {
		AgpTableModel dataModel = agpDataView.getDataModel();
		AbstractTableModel rowMergeModel = agpDataView.getRowMergeModel();
		boolean hasColGroup = adc.getNMerged(2) > 0 && adc.getViewDimLen(2) > 0;
		int nColsInGroup = Math.max(1, adc.getViewDimLen(3));

		// header: one cell for the row codes, then the columns
		b.append('\t');
		for (int iCol = 0; iCol < dataModel.getColumnCount(); iCol++) {
			if (hasColGroup)
				b.append(clean(adc.getCodeSel(2, iCol / nColsInGroup))).append('.');
			b.append(clean(dataModel.getColumnName(iCol)));
			b.append('\t');
		}
		b.append('\n');

		for (int iRow = 0; iRow < rowMergeModel.getRowCount(); iRow++) {
			// rows past the data (the model's padding) have no values
			boolean hasData = false;
			for (int iCol = 0; iCol < dataModel.getColumnCount() && !hasData; iCol++) {
				if (dataModel.getStringValueAt(iRow, iCol) != null)
					hasData = true;
			}
			if (!hasData)
				continue;
			for (int iCol = 0; iCol < rowMergeModel.getColumnCount(); iCol++) {
				if (iCol > 0)
					b.append('.');
				Object code = rowMergeModel.getValueAt(iRow, iCol);
				b.append(clean(code == null ? "" : code.toString()));
			}
			b.append('\t');
			for (int iCol = 0; iCol < dataModel.getColumnCount(); iCol++) {
				b.append(clean(dataModel.getStringValueAt(iRow, iCol)));
				b.append('\t');
			}
			b.append('\n');
		}
	}

	/**
	 * Line breaks in codes become " - ", tabs become blanks, so each row stays one line.
	 */
	private static String clean(String s) {
		if (s == null)
			return "";
		return s.replace("\n", " - ").replace('\t', ' ');
	}
}
