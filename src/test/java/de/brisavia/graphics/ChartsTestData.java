package de.brisavia.graphics;

import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens a symbol of example/charts/charts.gdx in the GDX viewer, as Utilities &gt; GDX Viewer
 * does, and hands out its first data view. p_results(region, item, year): regions R1..R6 near
 * 10, R7..R12 near 50; flows(from, to): five sectors; p_small(o, X): 2, 4, 4, 4, 5, 5, 7, 9.
 */
public class ChartsTestData {

	public static final String GDX = "example/charts/charts.gdx";
	public static final String XML = "example/charts/markov.xml";

	/**
	 * @return the first view of the symbol, shown as a table
	 */
	public static AgpDataView open(final String symbol, final String xml) throws Exception {
		final AgpDataView[] view = new AgpDataView[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("GDX Viewer");
				frame.setSize(1100, 800);
				AgpGDXViewer viewer = new AgpGDXViewer(frame, null, true);
				try {
					if (xml != null) {
						viewer.setXMLTablesDef(new AgpXMLTablesDef(xml));
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				frame.setVisible(true);
				viewer.openFiles(new String[] { GDX });
				viewer.setSelectedSymbol(symbol, true);
				view[0] = viewer.getAgpSpread().getView(0);
			}
		});
		return view[0];
	}

	/**
	 * Pivots the view (AgpPivot string: row groups;rows;column groups;columns;animation;boxes)
	 * and shows all elements of the table dimensions.
	 */
	public static void pivot(final AgpDataView view, final String pivot) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				AgpDataCube c = view.getAgpDataCube();
				c.getAgpPivot().fromString(pivot);
				view.pivot(false);
				c.computeViewDimLens();
				for (int d = 0; d < 4; d++) {
					ArrayList<Integer> sel = c.getSelItems(d);
					if (sel == null) {
						continue;
					}
					sel.clear();
					for (int k = 0; k < c.getFullLengthOfViewDim(d); k++) {
						sel.add(k);
					}
					c.setSelItems(sel, d);
				}
				c.computeViewDimLens();
				view.setDrawmode("Table");
			}
		});
	}

	/**
	 * Shows the view in the given mode, as the view menu does
	 */
	public static void draw(final AgpDataView view, final String mode) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				view.setDrawmode(mode);
			}
		});
	}
}
