/*
 * Applies statistic choices through AgpDataViewStatsDLG.apply to small test cubes and checks the
 * rows it produces. Each test opens a view from ChartsTestData and calls apply on the event
 * thread. Cells are also read there, because the cube reads values through a position that
 * painting moves. The free-expression test drives the modal dialog itself: show is queued with
 * invokeLater, and a following invokeAndWait runs inside the dialog's event loop.
 */
package de.brisavia.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.ggig.GUITest;
import de.brisavia.graphics.ChartsTestData;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Statistic rows chosen in the statistics dialog, on p_small (2, 4, 4, 4, 5, 5, 7, 9), and the
 * histogram window.
 */
public class AgpDataViewStatsDLGTest {

	@Test
	public void statisticRowsWithKnownValuesAndHistogram() throws Exception {
		final AgpDataView view = ChartsTestData.open("p_small", null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new AgpDataViewStatsDLG(null, view).apply(new String[] { "Sum", "Nobs", "Mean",
						"Median", "StdDev", "q1", "q3", "min", "max" }, false, false, true, null);
			}
		});
		final AgpDataCube cube = view.getAgpDataCube();
		final String[] names = { "Sum", "Nobs", "Mean", "Median", "StdDev", "q1", "q3", "min", "max" };
		// Worked from 2, 4, 4, 4, 5, 5, 7, 9: Sum 40, Nobs 8, Mean 5, Median (4 + 5) / 2 = 4.5.
		// The squared deviations 9+1+1+1+0+0+4+16 = 32 give a sample StdDev of sqrt(32 / 7).
		float[] expected = { 40, 8, 5, 4.5f, (float) Math.sqrt(32 / 7.0), 4, 6, 2, 9 };
		// The 9 statistic rows are added in front of the 8 data rows: 17 rows in all.
		assertEquals(8 + names.length, cube.getViewDimLen(1));
		// read on the event thread: the cube reads a value through its current position, which
		// painting the table moves as well
		final float[] values = new float[names.length + 1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The extra last index reads the first data row, right after the statistic rows.
				for (int i = 0; i < values.length; i++) {
					values[i] = (Float) cube.getValue(i, 0, 0, 0);
				}
			}
		});
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], cube.getCodeSel(1, i));
			float v = values[i];
			if (!names[i].startsWith("q")) {
				assertEquals(names[i], expected[i], v, 1e-4f);
			} else {
				// quartiles lie between the neighbouring observations
				assertTrue(names[i] + " " + v, names[i].equals("q1") ? v >= 4 && v <= 4 : v >= 5 && v <= 7);
			}
		}
		// the data rows follow the statistic rows
		assertEquals(2f, values[names.length], 0f);

		AgpHistoGramWindow window = view.getAgpHistogramWindow();
		assertTrue(window.isVisible());
		double total = 0;
		// Adding the bin counts over all items must give the 8 observations.
		for (int i = 0; i < window.getChart().getXYPlot().getDataset().getItemCount(0); i++) {
			total += window.getChart().getXYPlot().getDataset().getYValue(0, i);
		}
		assertEquals(8, total, 1e-9);
	}

	@Test
	public void statisticRowsOfEveryColumnAreFilled() throws Exception {
		// p_results with the 5 years in the rows and 4 items x 12 regions in the columns
		final AgpDataView view = ChartsTestData.open("p_results", null);
		ChartsTestData.pivot(view, ";2;1;0;;");
		// Row 0 is Sum, row 1 is Nobs, and rows 2 to 6 are the five years.
		final float[][] cells = new float[7][];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new AgpDataViewStatsDLG(null, view).apply(new String[] { "Sum", "Nobs" }, false, false, false, null);
				JTable table = view.getMyTable();
				for (int row = 0; row < cells.length; row++) {
					cells[row] = new float[table.getColumnCount()];
					for (int col = 0; col < cells[row].length; col++)
						cells[row][col] = ((float[]) table.getValueAt(row, col))[0];
				}
			}
		});
		// 4 items times 12 regions give 48 columns.
		assertEquals(48, cells[0].length);
		for (int col = 0; col < cells[0].length; col++) {
			assertEquals("Nobs of column " + col, 5f, cells[1][col], 0f);
			assertEquals("Sum of column " + col, cells[2][col] + cells[3][col] + cells[4][col] + cells[5][col]
					+ cells[6][col], cells[0][col], 1e-3f);
		}
	}

	@Test
	public void onlyOutliersKeepsTheOutliersValue() throws Exception {
		// 9 lies beyond q3 + 1.5 (q3 - q1) = 5.5 + 1.5 * 1.5 = 7.75
		final AgpDataView view = ChartsTestData.open("p_small", null);
		final float[] cell = new float[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The first flag set with no statistics keeps only outlier rows; 9 is the single
				// one.
				new AgpDataViewStatsDLG(null, view).apply(new String[0], true, false, false, null);
				cell[0] = ((float[]) view.getMyTable().getValueAt(0, 0))[0];
			}
		});
		assertEquals(1, view.getDataModel().getNRow());
		assertEquals(9f, cell[0], 0f);
	}

	@Test
	public void typedFreeExpressionGivesItsRow() throws Exception {
		final AgpDataView view = ChartsTestData.open("p_small", null);
		final AgpDataViewStatsDLG dialog = new AgpDataViewStatsDLG(null, view);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.show(view);
			}
		});
		// runs in the loop of the modal dialog
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Component c : GUITest.all(dialog.getContentPane())) {
					if (c instanceof JTextField)
						((JTextField) c).setText("max - min");
					else if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals("freeEval"))
						((AbstractButton) c).setSelected(true);
				}
				// A second pass, so OK is clicked only after the text and freeEval have been set.
				for (Component c : GUITest.all(dialog.getContentPane()))
					if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals("ok"))
						((AbstractButton) c).doClick();
			}
		});
		final AgpDataCube cube = view.getAgpDataCube();
		final Object[] row = new Object[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				row[0] = cube.getCodeSel(1, 0);
				row[1] = cube.getValue(0, 0, 0, 0);
			}
		});
		assertEquals("max - min", row[0]);
		// max - min over p_small is 9 - 2 = 7, and the row is labelled by the expression itself.
		assertEquals(7f, (Float) row[1], 0f);
	}

}
