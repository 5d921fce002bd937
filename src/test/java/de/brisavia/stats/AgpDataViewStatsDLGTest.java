package de.brisavia.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.graphics.ChartsTestData;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;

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
		float[] expected = { 40, 8, 5, 4.5f, (float) Math.sqrt(32 / 7.0), 4, 6, 2, 9 };
		assertEquals(8 + names.length, cube.getViewDimLen(1));
		// read on the event thread: the cube reads a value through its current position, which
		// painting the table moves as well
		final float[] values = new float[names.length + 1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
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
		for (int i = 0; i < window.getChart().getXYPlot().getDataset().getItemCount(0); i++) {
			total += window.getChart().getXYPlot().getDataset().getYValue(0, i);
		}
		assertEquals(8, total, 1e-9);
	}
}
