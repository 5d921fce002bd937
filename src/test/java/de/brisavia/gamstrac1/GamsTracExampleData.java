package de.brisavia.gamstrac1;

import com.gams.api.gdx;

import java.io.File;

/**
 * Writes the GDX files of the transport example (example/gams) through the GDX library calls:
 * the CONVERT levels before and after the demand shock (sets i, j, parameter x, and in "after"
 * the Jacobian A(i,j)) and the model results (sets, parameters, variables and equations with
 * their explanatory texts). Used by the tests; its main writes them for a manual run:
 * {@code GamsTracExampleData <folder>} gives convert_before.gdx, convert_after.gdx and
 * results.gdx in the folder.
 */
public class GamsTracExampleData {

	static final String[] EQUS = { "e1", "e2", "e3", "e4", "e5", "e6" };
	static final String[] VARS = { "x1", "x2", "x3", "x4", "x5", "x6", "x7" };
	static final double[] LEVELS_BEFORE = { 50, 300, 0, 275, 0, 275, 153.675 };
	static final double[] LEVELS_AFTER = { 50, 300, 0, 307.5, 0, 275, 160.9875 };
	static final double[] COST = { 0.225, 0.153, 0.162, 0.225, 0.162, 0.126 };

	public static void main(String[] args) {
		File dir = new File(args.length > 0 ? args[0] : ".");
		dir.mkdirs();
		writeAll(dir);
		System.out.println("GDX files written to " + dir.getAbsolutePath());
	}

	/** Writes convert_before.gdx, convert_after.gdx and results.gdx into dir. */
	static void writeAll(File dir) {
		writeConvert(new File(dir, "convert_before.gdx"), LEVELS_BEFORE, false);
		writeConvert(new File(dir, "convert_after.gdx"), LEVELS_AFTER, true);
		writeResults(new File(dir, "results.gdx"));
	}

	private static gdx open(File f) {
		gdx g = new gdx();
		g.CreateD(".", new String[1]);
		int[] err = new int[1];
		if (g.OpenWrite(f.getPath(), "GamsTracExampleData", err) == 0) {
			throw new IllegalStateException("cannot write " + f);
		}
		return g;
	}

	private static void set(gdx g, String name, String text, String[] elems) {
		g.DataWriteStrStart(name, text, 1, 0, 0);
		for (String e : elems) {
			g.DataWriteStr(new String[] { e }, new double[] { 0 });
		}
		g.DataWriteDone();
	}

	private static void writeConvert(File f, double[] levels, boolean withJacobian) {
		gdx g = open(f);
		set(g, "i", "equations", EQUS);
		set(g, "j", "variables", VARS);
		g.DataWriteStrStart("x", "variable levels", 1, 1, 0);
		for (int iVar = 0; iVar < VARS.length; iVar++) {
			if (levels[iVar] != 0) {
				g.DataWriteStr(new String[] { VARS[iVar] }, new double[] { levels[iVar] });
			}
		}
		g.DataWriteDone();
		if (withJacobian) {
			g.DataWriteStrStart("A", "Jacobian", 2, 1, 0);
			// e1: cost definition, x7 - sum c*x = 0
			for (int iVar = 0; iVar < 6; iVar++) {
				g.DataWriteStr(new String[] { "e1", VARS[iVar] }, new double[] { -COST[iVar] });
			}
			g.DataWriteStr(new String[] { "e1", "x7" }, new double[] { 1 });
			// e2, e3: supply of seattle (x1..x3) and san-diego (x4..x6)
			for (int iVar = 0; iVar < 6; iVar++) {
				g.DataWriteStr(new String[] { iVar < 3 ? "e2" : "e3", VARS[iVar] }, new double[] { 1 });
			}
			// e4..e6: demand of new-york, chicago, topeka
			for (int iVar = 0; iVar < 6; iVar++) {
				g.DataWriteStr(new String[] { EQUS[3 + iVar % 3], VARS[iVar] }, new double[] { 1 });
			}
			g.DataWriteDone();
		}
		g.Close();
	}

	private static void writeResults(File f) {
		String[] plants = { "seattle", "san-diego" };
		String[] markets = { "new-york", "chicago", "topeka" };
		double[][] dist = { { 2.5, 1.7, 1.8 }, { 2.5, 1.8, 1.4 } };
		gdx g = open(f);
		set(g, "i", "canning plants", plants);
		set(g, "j", "markets", markets);
		g.DataWriteStrStart("a", "capacity of plant i in cases", 1, 1, 0);
		g.DataWriteStr(new String[] { "seattle" }, new double[] { 350 });
		g.DataWriteStr(new String[] { "san-diego" }, new double[] { 600 });
		g.DataWriteDone();
		g.DataWriteStrStart("b", "demand at market j in cases", 1, 1, 0);
		g.DataWriteStr(new String[] { "new-york" }, new double[] { 357.5 });
		g.DataWriteStr(new String[] { "chicago" }, new double[] { 300 });
		g.DataWriteStr(new String[] { "topeka" }, new double[] { 275 });
		g.DataWriteDone();
		g.DataWriteStrStart("d", "distance in thousands of miles", 2, 1, 0);
		for (int p = 0; p < 2; p++) {
			for (int m = 0; m < 3; m++) {
				g.DataWriteStr(new String[] { plants[p], markets[m] }, new double[] { dist[p][m] });
			}
		}
		g.DataWriteDone();
		g.DataWriteStrStart("c", "transport cost in thousands of dollars per case", 2, 1, 0);
		for (int p = 0; p < 2; p++) {
			for (int m = 0; m < 3; m++) {
				g.DataWriteStr(new String[] { plants[p], markets[m] }, new double[] { COST[p * 3 + m] });
			}
		}
		g.DataWriteDone();
		g.DataWriteStrStart("f", "freight in dollars per case per thousand miles", 0, 1, 0);
		g.DataWriteStr(new String[0], new double[] { 90 });
		g.DataWriteDone();
		g.DataWriteStrStart("x", "shipment quantities in cases", 2, 2, 0);
		for (int p = 0; p < 2; p++) {
			for (int m = 0; m < 3; m++) {
				g.DataWriteStr(new String[] { plants[p], markets[m] }, new double[] { LEVELS_AFTER[p * 3 + m], 0, 0, 1e300, 1 });
			}
		}
		g.DataWriteDone();
		g.DataWriteStrStart("z", "total transportation costs in thousands of dollars", 0, 2, 0);
		g.DataWriteStr(new String[0], new double[] { LEVELS_AFTER[6], 0, -1e300, 1e300, 1 });
		g.DataWriteDone();
		g.DataWriteStrStart("cost", "define objective function", 0, 3, 0);
		g.DataWriteStr(new String[0], new double[] { 0, 1, 0, 0, 1 });
		g.DataWriteDone();
		g.DataWriteStrStart("supply", "observe supply limit at plant i", 1, 3, 0);
		g.DataWriteStr(new String[] { "seattle" }, new double[] { 350, 0, -1e300, 350, 1 });
		g.DataWriteStr(new String[] { "san-diego" }, new double[] { 582.5, 0, -1e300, 600, 1 });
		g.DataWriteDone();
		g.DataWriteStrStart("demand", "satisfy demand at market j", 1, 3, 0);
		g.DataWriteStr(new String[] { "new-york" }, new double[] { 357.5, 0.225, 357.5, 1e300, 1 });
		g.DataWriteStr(new String[] { "chicago" }, new double[] { 300, 0.153, 300, 1e300, 1 });
		g.DataWriteStr(new String[] { "topeka" }, new double[] { 275, 0.126, 275, 1e300, 1 });
		g.DataWriteDone();
		g.Close();
	}
}
