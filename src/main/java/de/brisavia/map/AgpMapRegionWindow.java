package de.brisavia.map;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.utils.AgpDecimalFormat;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Info window of a map: for the region under the mouse it shows a small table of the view's
 * values, with the items of one view dimension in the rows and of another in the columns (as
 * chosen in the map dialog).
 */
public class AgpMapRegionWindow extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	private final AgpDataView ADVT;
	private int colDim;
	private int rowDim;
	private int iReg = -1;
	private final JLabel regionLabel = new JLabel(" ");
	private final DefaultTableModel model = new DefaultTableModel() {
		private static final long serialVersionUID = 1L;

		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	/**
	 * @param ADVT the map view
	 * @param colDim view dimension shown in the columns
	 * @param rowDim view dimension shown in the rows
	 */
	public AgpMapRegionWindow(AgpDataView ADVT, int colDim, int rowDim) {
		super("Info window", true, true, true, true);
		this.ADVT = ADVT;
		this.colDim = colDim;
		this.rowDim = rowDim;
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		// floats above the data views of the desktop
		setLayer(JLayeredPane.PALETTE_LAYER);
		JTable table = new JTable(model);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(regionLabel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		setPreferredSize(new Dimension(360, 200));
		setBounds(20, 20, 360, 200);
		newData(-1);
	}

	public void setColDim(int colDim) {
		this.colDim = colDim;
		newData(iReg);
	}

	public void setRowDim(int rowDim) {
		this.rowDim = rowDim;
		newData(iReg);
	}

	/**
	 * Shows the values of the region (row of the view), or an empty table for -1
	 */
	public void newData(int iReg) {
		this.iReg = iReg;
		AgpDataCube ADC = ADVT.getAgpDataCube();
		if (iReg < 0 || ADC == null || iReg >= ADC.getViewDimLen(1)) {
			regionLabel.setText(" ");
			model.setDataVector(new Object[0][0], new Object[0]);
			return;
		}
		AgpDecimalFormat DF = ADVT.getDF();
		int nRows = Math.max(1, ADC.getViewDimLen(rowDim));
		int nCols = Math.max(1, ADC.getViewDimLen(colDim));
		Object[] header = new Object[nCols + 1];
		header[0] = ADC.getViewDimLen(rowDim) > 0 ? ADC.getTextViewDim(rowDim) : "";
		for (int j = 0; j < nCols; j++) {
			header[j + 1] = ADC.getViewDimLen(colDim) > 0 ? ADC.getCodeSel(colDim, j).replace('\n', ' ') : "";
		}
		Object[][] data = new Object[nRows][nCols + 1];
		ADC.storeIndices();
		try {
			for (int i = 0; i < nRows; i++) {
				data[i][0] = ADC.getViewDimLen(rowDim) > 0 ? ADC.getCodeSel(rowDim, i).replace('\n', ' ') : "";
				for (int j = 0; j < nCols; j++) {
					ADC.setIndexSel(1, iReg);
					if (ADC.getViewDimLen(rowDim) > 0) {
						ADC.setIndexSel(rowDim, i);
					}
					if (ADC.getViewDimLen(colDim) > 0) {
						ADC.setIndexSel(colDim, j);
					}
					float v = ADC.getFloatValue();
					data[i][j + 1] = (Float.isNaN(v) || Float.isInfinite(v)) ? "" : (DF != null ? DF.formatIt(v) : Float.toString(v));
				}
			}
		} finally {
			ADC.restoreIndices();
		}
		regionLabel.setText(ADC.getCodeSel(1, iReg).replace('\n', ' '));
		model.setDataVector(data, header);
	}
}
