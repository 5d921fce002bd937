package weka.gui.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import de.brisavia.graphics.ChartsTestData;
import de.brisavia.stats.AgpDataViewStatsDLG;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;

import java.awt.event.ActionEvent;
import java.util.HashSet;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * "Classify current view by machine learning" on p_results, whose regions R1..R6 lie near 10 and
 * R7..R12 near 50, then the same view's rows clustered against its classes (Nominal); the rows
 * of a new view set to Nominal are clustered at the target's first Classify, and when set to
 * Nominal after it.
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

	@Test
	public void firstClassifyOfTheTargetClustersTheOtherView() throws Exception {
		classifyBesideANominalView(false);
	}

	@Test
	public void otherViewSetToNominalAfterTheTargetIsClustered() throws Exception {
		classifyBesideANominalView(true);
	}

	/**
	 * View Handling &gt; New Data View with its rows Nominal, and Classify current view on the
	 * first view, before or after the new view; the new view's rows are clustered either way
	 */
	private static void classifyBesideANominalView(final boolean classifyFirst) throws Exception {
		final AgpDataView target = ChartsTestData.open("p_results", null);
		final AgpSpread spread = target.getMyAgpSpread();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (classifyFirst)
					target.defMachLearn(AgpClassificationClasses.classifyOptions.Target);
				spread.actionPerformed(new ActionEvent(new JMenuItem("New Data View"), ActionEvent.ACTION_PERFORMED, ""));
				new AgpDataViewStatsDLG(null, spread.getView(1)).apply(new String[0], false, false, false,
						AgpClassificationClasses.classifyOptions.Nominal);
				if (!classifyFirst)
					target.defMachLearn(AgpClassificationClasses.classifyOptions.Target);
			}
		});
		assertNotNull(spread.getAgpMachLearn().getEvaluation());
		assertEquals(12, spread.getAgpMachLearn().getInstances().numInstances());
	}
}
