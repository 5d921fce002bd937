package weka.gui.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import de.brisavia.graphics.ChartsTestData;
import de.brisavia.stats.AgpDataViewStatsDLG;
import de.brisavia.tableView.AgpDataView;

import java.util.HashSet;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * "Classify current view by machine learning" on p_results, whose regions R1..R6 lie near 10 and
 * R7..R12 near 50, then the same view's rows clustered against its classes (Nominal).
 */
public class AgpMachLearnTest {

	@Test
	public void separatedRowsFallIntoSeparateClusters() throws Exception {
		final AgpDataView view = ChartsTestData.open("p_results", null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				view.defMachLearn(AgpClassificationClasses.classifyOptions.Target);
				new AgpDataViewStatsDLG(null, view).apply(new String[0], false, false, false,
						AgpClassificationClasses.classifyOptions.Nominal);
			}
		});
		AgpMachLearn ml = view.getMyAgpSpread().getAgpMachLearn();
		assertNotNull(ml.getEvaluation());
		assertEquals(12, ml.getInstances().numInstances());
		// one attribute per column and the nominal class
		assertEquals(5, ml.getInstances().numAttributes());
		double[] cluster = ml.getEvaluation().getClusterAssignments();
		HashSet<Integer> low = new HashSet<Integer>();
		HashSet<Integer> high = new HashSet<Integer>();
		for (int i = 0; i < 12; i++) {
			(i < 6 ? low : high).add((int) cluster[i]);
		}
		for (Integer c : low) {
			assertFalse("cluster " + c + " mixes both groups", high.contains(c));
		}
	}
}
