/*
 * Builds a GDX with equation set i, variable set j and a Jacobian A that holds one infinite and
 * one undefined entry, runs the checker's main on it, and checks that p_irrJac keeps only those
 * two entries, keyed by the variable and equation texts.
 */
package de.brisavia.gamstrac1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gams.api.gdx;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checks a small Jacobian for infinite and undefined entries through the tool's main.
 */
public class CheckJacobianTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a one-dimensional set named name with elements prefix1 to prefixn; each element's
	 * value is the index that AddSetText returns for the text textPrefix, number and (r1).
	 */
	private static void writeSet(gdx g, String name, String prefix, String textPrefix, int n) {
		String[] keys = new String[1];
		double[] vals = new double[1];
		int[] txt = new int[1];
		g.DataWriteStrStart(name, "", 1, 0, 0);
		for (int i = 1; i <= n; i++) {
			keys[0] = prefix + i;
			g.AddSetText(textPrefix + i + "(r1)", txt);
			vals[0] = txt[0];
			g.DataWriteStr(keys, vals);
		}
		g.DataWriteDone();
	}

	@Test
	public void irregularEntriesAreWrittenByVariableAndEquationName() throws Exception {
		File after = new File(tmp.getRoot(), "after.gdx");
		gdx g = new gdx();
		g.OpenWrite(after.getPath(), "test", new int[1]);
		writeSet(g, "i", "e", "eq_", 3);
		writeSet(g, "j", "x", "v_", 2);
		// A is a two-dimensional parameter over equation and variable labels.
		g.DataWriteStrStart("A", "Jacobian", 2, 1, 0);
		String[][] keys = { { "e1", "x1" }, { "e3", "x1" }, { "e2", "x2" }, { "e3", "x2" } };
		// One finite value, positive infinity, NaN and -2.5: only the second and third are
		// irregular.
		double[] values = { 1, Double.POSITIVE_INFINITY, Double.NaN, -2.5 };
		for (int i = 0; i < keys.length; i++)
			g.DataWriteStr(keys[i], new double[] { values[i] });
		g.DataWriteDone();
		g.Close();
		File out = new File(tmp.getRoot(), "irr.gdx");

		CheckJacobian.main(new String[] { after.getPath(), out.getPath() });

		Map<String, Double> irr = GdxRead.values(out, "p_irrJac");
		// The finite values 1 and -2.5 are left out, so two entries remain.
		assertEquals(2, irr.size());
		// Entry e3,x1 comes back with the variable text first and the equation text second, each
		// quoted: "v_1(r1)"."eq_3(r1)".
		assertEquals(Double.POSITIVE_INFINITY, irr.get("\"v_1(r1)\".\"eq_3(r1)\""), 0);
		assertTrue(Double.isNaN(irr.get("\"v_2(r1)\".\"eq_2(r1)\"")));
	}
}
