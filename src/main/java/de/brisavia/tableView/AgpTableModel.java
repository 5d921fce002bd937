/*
 * Adapts the data cube of an AgpDataView to Swing's table model. Table indices go through
 * convertRow and convertColumn, which select the row or column group in the cube with setIndexSel
 * when groups are merged, before any value is read. getValueAt returns a String or the shared
 * float buffer f, and getFirstFloat, getSecondFloat and getFirstString read f right after a
 * getValueAt call has refilled it. Display text depends on the cube's compare mode, its threshold
 * and zeroAsEmptyCell. Edits are parsed, written to the cube and followed by a full table change,
 * which also reaches the sorter.
 */
package de.brisavia.tableView;

import de.brisavia.utils.AgpDecimalFormat;

import java.text.DecimalFormat;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * TableModel analogous to javax.swing.table.TableModel, backed by the data cube of an AgpDataView.
 */
public class AgpTableModel extends AbstractTableModel {
//
// Instance Variables
// 
	private static final long serialVersionUID = 1L;
	int nCol;
	/**
	 * Data rows, multiplied by the row groups when merged, without the extra empty rows; only
	 * getRowCount assigns it, and getValueAt uses it as its row bound.
	 */
	int nRow;
	private TableSorter sorter;
	private AgpDataView agpDataView;
	private AgpDataCube agpDataCube;
	private AgpDecimalFormat DF;
	float value;
	float compValue;

	/**
	 * Creates the model for the given data view.
	 * 
	 * @param agpDataView the view providing the sorter, data cube and number format
	 */
	public AgpTableModel(AgpDataView agpDataView) {
		this.sorter = agpDataView.getSorter();
		this.agpDataCube = agpDataView.getAgpDataCube();
		this.DF = agpDataView.getDF();
		this.agpDataView = agpDataView;
		// Field initializers such as zeroAsEmptyCell = true run before this body, so the view's
		// setting replaces the default.
		this.zeroAsEmptyCell = agpDataView.getZeroAsEmptyCell();
	}

// 
// Querying
// 
	boolean isScenarioTable = false;
	/**
	 * Separate from agpDataView; it stays null until setAgpDataView is called, and getAgpDataView
	 * returns this field.
	 */
	AgpDataView myAgpDataView;

	public void fireTableChanged(TableModelEvent e) {
		// The evaluation dimensions are set up before any listener is notified, so counts and
		// values are re-read from the updated cube.
		agpDataCube.setUpEvalDims();
		super.fireTableChanged(e);
		// forward the change to the sorter as well
		if (sorter != null)
			sorter.fireTableChanged(e);
		// Recomputed on every change; it switches on the special formatting in getValueAt.
		isScenarioTable = (agpDataView.getCurXMLTable().equals("Scenario information"));
	}

	public void setAgpDataView(AgpDataView myAgpDataView) {
		this.myAgpDataView = myAgpDataView;
	}

	public AgpDataView getAgpDataView() {
		return myAgpDataView;
	}

	/**
	 * Shared buffer: index 0 holds the cell value, index 1 the comparison value. getValueAt
	 * refills it and may return it directly, so a caller keeping the array sees it change on the
	 * next read.
	 */
	private float[] f = new float[2];

	/**
	 * Returns the number of columns of the table, multiplied by the number of
	 * column groups if column groups are merged.
	 * 
	 * @return The number of columns of the table.
	 * @see #getRowCount
	 */
	public int getColumnCount() {
		// With 4 cube columns and 3 merged column groups, the table has 12 columns.
		int nCol = agpDataCube.getViewDimLen(3);
		if (agpDataCube.getNMerged(2) != 0)
			nCol *= agpDataCube.getViewDimLen(2);
		return nCol;
	}

	/**
	 * Empty rows added below the data rows.
	 */
	int addRows = 100;

	public void setAddRows(int addRows) {
		this.addRows = addRows;
		// Refreshes nRow for the new row total.
		getNRow();
	}

	public int getAddRows() {
		return addRows;
	}

	public int getNRow() {
		getRowCount(); // updates nRow, which depends on merging
		return nRow;
	}

	/**
	 * Returns the number of data rows (multiplied by the number of row groups if
	 * row groups are merged) plus the additional empty rows.
	 */
	public int getRowCount() {
		// With 5 cube rows and 2 merged row groups, nRow is 10 and the count is 110 with the
		// default addRows.
		nRow = agpDataCube.getViewDimLen(1);
		if (agpDataCube.getNMerged(0) != 0) {
			nRow *= agpDataCube.getViewDimLen(0);
		}
		return nRow + addRows;
	}

	public Object getValueAt(int row, int col) {
		return getValueAt(row, col, true);
	}

	public Object getValueAt(int row, int col, boolean mode) {
		// Rows at or past nRow are the extra empty rows.
		if (row >= nRow)
			return null;
		// map table indices to cube indices, selecting the merged group if needed
		col = convertColumn(col);
		// Both conversions may change the cube's selected group, so they must run before getValue.
		row = convertRow(row);
		if (row < agpDataCube.getViewDimLen(1) && col < agpDataCube.getViewDimLen(3)) {
			if (row >= 0 && col >= 0) {
				Object o = agpDataCube.getValue(row, col, mode);
				// With mode false the cube is still read, but nothing is returned.
				if (!mode)
					return null;
				// Type 1 cubes hold text; a non-String value shows as an empty string.
				if (agpDataCube.getType() == 1)
					return (o instanceof String) ? o : "";
				else {
					if (o instanceof String) {
						// NaN in the buffer keeps a later getFirstFloat from reusing the previous
						// cell's numbers.
						f[0] = Float.NaN;
						f[1] = Float.NaN;
						return o;
					} else {
						f[0] = ((Float) o).floatValue();
						// The cube may hand back another array, which becomes the new shared
						// buffer.
						f = agpDataCube.getFloat(f);
					}
					if (isScenarioTable) {
						String RowName = agpDataCube.getCodeSelRaw(1, row);
						if (RowName.equals("Time and date")) {
							// A grouping size of 30 keeps separators out of these numbers;
							// characters 0-4, 4-6 and 6-8 of the text are joined with slashes.
							DecimalFormat DFF = new DecimalFormat();
							DFF.setGroupingSize(30);
							DFF.setMinimumFractionDigits(6);
							DFF.setMaximumFractionDigits(6);
							String test = DFF.format(f[0]);
							// Shorter text falls through to the mode checks and then to the
							// integer text.
							if (test.length() > 7) {
								String year = test.substring(0, 4);
								return year + "/" + test.substring(4, 6) + "/" + test.substring(6, 8);
							}
						}
						if (RowName.equals("Recursive dynamic mode") || RowName.equals("Expost simulation  mode")
								|| RowName.equals("Policy shift mode") || RowName.equals("Baseline calibration mode")
								|| RowName.equals("Market model for agricultural outputs")
								|| RowName.equals("Market model for young animals")) {
							// Exactly 1 shows ON; any other value shows OFF.
							if (f[0] == 1)
								return "ON";
							else
								return "OFF";
						}
						// Other scenario rows are truncated to an integer, so 2.7 shows as "2".
						return String.valueOf((int) f[0]);
					}
					return f;
				}
			} else
				return null;
		} else {
			return null;
		}
	}

	public int convertColumn(int col) {
		// An empty dimension maps every column to 0, which avoids the division and modulo below.
		if (agpDataCube.getViewDimLen(3) == 0)
			return 0;
		if (agpDataCube.getNMerged(2) != 0) {
			// With 4 columns per group, table column 9 selects group 2 and cube column 1.
			int colGroup = col / agpDataCube.getViewDimLen(3);
			agpDataCube.setIndexSel(2, colGroup);
			return col % agpDataCube.getViewDimLen(3);
		} else
			return col;
	}

	public int getRowGroup(int row) {
		// Returns -1 when rows are not merged.
		if (agpDataCube.getNMerged(0) != 0)
			return row / agpDataCube.getViewDimLen(1);
		else
			return (-1);
	}

	public int convertRow(int row) {
		if (agpDataCube.getViewDimLen(1) == 0)
			return 0;
		int rowGroup = getRowGroup(row); // row group if rows are merged, else -1
		if (rowGroup != (-1)) {
			agpDataCube.setIndexSel(0, rowGroup);
			// With 5 rows per group, table row 12 selects group 2 and cube row 2.
			return row % agpDataCube.getViewDimLen(1);
		} else
			return row;
	}

	public String getStringValueAt(int row, int col) {
		Object o = getValueAt(row, col);
		if (o == null)
			return null;
		else {
			// Any non-String result is the float buffer.
			if (o instanceof String)
				return (String) o;
			else
				return convertToString((float[]) o);
		}
	}

	public float getFirstFloat(int row, int col) {
		// Called only to refill f for the cell.
		getValueAt(row, col);
		return agpDataCube.getFirstFloat(f);
	}

	public float getSecondFloat(int row, int col) {
		getValueAt(row, col);
		return agpDataCube.getSecondFloat(f);
	}

	public String getFirstString(int row, int col) {
		if (agpDataCube.getType() == 1) {
			return (String) getValueAt(row, col);
		}
		float f = getFirstFloat(row, col);
		// A zero value shows empty before any compare mode is checked.
		if (f == 0 && zeroAsEmptyCell)
			return "";
		// In modes 4, 5, 6 and 9, NaN shows empty, and mode 4 adds a percent sign.
		if (agpDataCube.getCompareMode() == 4
				|| agpDataCube.getCompareMode() == 5
				|| agpDataCube.getCompareMode() == 6
				|| agpDataCube.getCompareMode() == 9) {
			if (Float.isNaN(f))
				return "";
			else if (agpDataCube.getCompareMode() == 4)
				return DF.formatIt(f) + "%";
			else
				return DF.formatIt(f);
		} else {
			return (Float.isNaN(f)) ? "NaN" : DF.formatIt(f);
		}
	}

	public String getSecondString(int row, int col) {
		if (agpDataCube.getType() == 1) {
			return "";
		}
		float f = getSecondFloat(row, col);
		if (Float.isNaN(f))
			return "";
		// Second line: modes 1 and 9 show a percentage, modes 2, 3 and 7 a plain number, and all
		// others nothing.
		if (agpDataCube.getCompareMode() == 1
				|| agpDataCube.getCompareMode() == 9) {
			return DF.formatIt(f) + "%";
		} else if (agpDataCube.getCompareMode() == 2
				|| agpDataCube.getCompareMode() == 7
				|| agpDataCube.getCompareMode() == 3) {
			return DF.formatIt(f);
		} else {
			return "";
		}
	}

	boolean zeroAsEmptyCell = true;

	public String convertToString(float[] f) {
		float value = f[0];
		float compValue = 0f;
		// A NaN value gives "Nan" in every mode.
		if (Float.isNaN(f[0]))
			return "Nan";
		// Mode 0 ignores the comparison value and leaves it at 0.
		if (agpDataCube.getCompareMode() != 0)
			compValue = f[1];
		String content;
		if (agpDataCube.getCompareMode() == 0)
			if (value == 0f && zeroAsEmptyCell)
				content = "";
			else
				content = DF.formatIt(value);
		else if (agpDataCube.getCompareMode() == 6) {
			if (Float.isNaN(compValue))
				content = "";
			else if (value == 0 && compValue == 0)
				content = "";
			else if (compValue == 0)
				content = "inf.";
			else {
				// Ratio: value 6 and comparison -3 give 6/3 = 2, shown if 2 is at least the
				// threshold.
				float res = value / Math.abs(compValue);
				if (Math.abs(res) >= agpDataCube.getCompareThreshold())
					content = DF.formatIt(res);
				else
					content = "";
			}
		} else if (agpDataCube.getCompareMode() == 5) {
			// Value 10, comparison 9.5 and threshold 1 give an empty cell, because 0.5 <= 1.
			if (Float.isNaN(compValue))
				content = "";
			else if (Math.abs(compValue - value) <= agpDataCube.getCompareThreshold())
				content = "";
			else
				content = DF.formatIt(value - compValue);
		} else if (agpDataCube.getCompareMode() == 4) {
			if (Float.isNaN(compValue))
				content = "";
			else if (value == 0 && compValue == 0)
				content = "";
			else if (compValue == 0)
				content = "inf.";
			else {
				// Value 110 and comparison 100 give "10%".
				float res = (value - compValue) / Math.abs(compValue) * 100f;
				if (Math.abs(res) >= agpDataCube.getCompareThreshold())
					content = DF.formatIt(res) + "%";
				else
					content = "";
			}
		} else if (agpDataCube.getCompareMode() == 9) {
			if (Float.isNaN(compValue))
				content = "";
			else if (value == 0 && compValue == 0)
				content = "";
			else if (compValue == 0)
				content = "\ninf.";
			else if (Math.abs(value - compValue) >= agpDataCube.getCompareThreshold()
					|| Math.abs((value - compValue) / Math.abs(compValue) * 100f) > agpDataCube.getCompareThreshold())
				content = DF.formatIt(value - compValue) + "\n"
						+ DF.formatIt((value - compValue) / Math.abs(compValue) * 100f) + "%";
			else
				content = "";
		} else if (agpDataCube.getCompareMode() == 8) {
			// Signed log ratio times the absolute difference; the 1e-10 keeps the logarithm finite
			// for zero values.
			float res = (float) ((Math.signum(value - compValue)
					* (Math.log(Math.abs(value) + 1e-10) - Math.log(Math.abs(compValue) + 1e-10))
					* Math.abs(value - compValue)));
			if (Math.abs(res) >= agpDataCube.getCompareThreshold())
				content = DF.formatIt(res);
			else
				content = " ";
		} else if (agpDataCube.getCompareMode() == 7) {
			if (value != 0)
				content = DF.format(value);
			else
				content = "\n";
			// With no comparison and a positive threshold, the whole cell becomes a single space,
			// value included.
			if (Float.isNaN(compValue)) {
				if (agpDataCube.getCompareThreshold() > 0)
					content = " ";
			} else {
				float res = (float) ((Math.signum(value - compValue)
						* (Math.log(Math.abs(value) + 1e-10) - Math.log(Math.abs(compValue) + 1e-10))
						* Math.abs(value - compValue)));
				if (Math.abs(res) >= agpDataCube.getCompareThreshold())
					content += "\n" + DF.formatIt(res);
				else
					content = " ";
			}
		} else if (agpDataCube.getCompareMode() == 3) {
			if (value != 0)
				content = DF.format(value);
			else
				content = "\n";
			// The ratio line is added only when the comparison exists and the two are not both
			// zero.
			if (!Float.isNaN(compValue) && (value != 0 || compValue != 0)) {
				if (compValue == 0)
					content += "\ninf.";
				else {
					float res = value / Math.abs(compValue);
					if (Math.abs(res) >= agpDataCube.getCompareThreshold())
						content += "\n" + DF.formatIt(res);
				}
			}
		} else if (agpDataCube.getCompareMode() == 2) {
			// Value line, then the difference if it reaches the threshold.
			if (value == 0)
				content = " \n";
			else
				content = DF.format(value) + " \n";
			if (Float.isNaN(compValue)) {
				if (agpDataCube.getCompareThreshold() > 0)
					content = " ";
			} else if (Math.abs(value - compValue) >= agpDataCube.getCompareThreshold())
				content += DF.formatIt(value - compValue);
		} else {
			if (value == 0 && compValue == 0)
				content = "\n";
			if (value == 0)
				content = "\n";
			else {
				content = DF.format(value) + " \n";
				if (Float.isNaN(compValue)) {
					if (agpDataCube.getCompareThreshold() > 0)
						content = " ";
				} else if (compValue == 0)
					content = DF.formatIt(value) + "\n" + "inf.";
				else {
					// Value 50 and comparison 40 give "50" and "25%" on two lines.
					float res = (value - compValue) / Math.abs(compValue) * 100f;
					if (Math.abs(res) >= agpDataCube.getCompareThreshold())
						content = DF.formatIt(value) + "\n" + DF.formatIt(res) + "%";
					else
						content = " ";
				}
			}
		}

		return content;
	}

	public String getColumnName(int col) {
		// Merged column groups reuse the names of the cube columns within a group.
		if (agpDataCube.getNMerged(2) != 0)
			col = col % agpDataCube.getViewDimLen(3);
		return agpDataCube.getCodeSelRaw(3, col);
	}

	public Class<?> getColumnClass(int c) {
		if (agpDataCube.getType() == 1)
			return new String().getClass();
		else
			return new float[1].getClass(); // type 1 cubes hold strings, all others floats
	}

//
// Updating
// 

	public boolean isCellEditable(int row, int col) {
		// Every cell or none is editable, as the cube decides.
		if (agpDataCube.isEditable())
			return true;
		return false;
	}

	public void setValueAt(Object value, int row, int col) { // for editing single cells
		col = convertColumn(col);
		row = convertRow(row);
		// Values that are neither Float nor String are ignored, but a change is still fired.
		if (value instanceof Float) {
			agpDataCube.setValue(row, col, ((Float) value).floatValue());
		} else if (value instanceof String) {
			try {
				float v = Float.parseFloat((String) value);
				agpDataCube.setValue(row, col, v);

			} catch (Exception e) {
				// retry with the other decimal separator
				String input = new String((String) value);
				// Swaps the decimal separator; text with neither separator leaves value1 empty,
				// and parsing it throws out of setValueAt.
				String value1 = "";
				if (input.contains(","))
					value1 = input.replaceAll(",", "\\.");
				else if (input.contains("."))
					value1 = input.replaceAll("\\.", ",");
				float v = Float.parseFloat(value1);
				try {
					agpDataCube.setValue(row, col, v);
				} catch (Exception ec) {
					ec.printStackTrace();
				}
			}
		}
		// The full change also resets the evaluation dimensions and notifies the sorter.
		fireTableChanged(new TableModelEvent(this));
	}
}
