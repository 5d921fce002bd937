/*
 * Runs the price-fan tool's main with 3 time points, 2 scenarios, an output path and one extra
 * argument, then reads the GDX back to check the prices p_randVar, the set corr and the node sets
 * anc and tn.
 */
package de.brisavia.dataExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a small price fan through the tool's main.
 */
public class MRPFanTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fanWithIncompleteArgumentGroupUsesDefaults() throws Exception {
		File gdx = new File(tmp.getRoot(), "fan.gdx");

		// 3 time points, 2 scenarios; the lone fourth argument (mean without start) is ignored
		MRPFan.main(new String[] { "3", "2", gdx.getPath(), "1.5" });

		Map<String, Double> prices = GdxRead.values(gdx, "p_randVar");
		// tn holds T3.N5, so the nodes reach N5, and anc has four child-parent pairs; ten prices
		// then fit the two variables P1 and P2 at five nodes.
		assertEquals(10, prices.size());
		// At the first node the default settings give exactly 1.0 for P1 and 2.0 for P2, hence the
		// tiny tolerance.
		assertEquals(1.0, prices.get("P1.N1"), 1e-12);
		assertEquals(2.0, prices.get("P2.N1"), 1e-12);
		assertTrue(prices.get("P1.N5") > 0);
		assertEquals(2, GdxRead.values(gdx, "corr").size());
		assertEquals(4, GdxRead.texts(gdx, "anc").size());
		assertTrue(GdxRead.texts(gdx, "anc").containsKey("N5.N4"));
		assertTrue(GdxRead.texts(gdx, "tn").containsKey("T3.N5"));
	}
}
